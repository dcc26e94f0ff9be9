package com.brarotra.revdash.audio

/** A single resonance: centre frequency, Q and gain. */
class Resonance(val freq: Float, val q: Float, val gain: Float)
