package com.brarotra.revdash

/** A short message over the dash: a title and an optional second line. */
class Toast(val title: String, val sub: String? = null)
