package com.brarotra.revdash.audio

/** One formant triple (Hz). */
class Vowel(val f1: Float, val f2: Float, val f3: Float)
