package com.brarotra.revdash

/** Severity of a [CarAlert]. */
enum class AlertLevel { WARN, BAD }
