package com.brarotra.revdash.audio

import kotlin.math.pow

// Helpers for the gear-driven fun sound generators.

// MIDI note number to frequency in Hz
internal fun midiHz(m: Int): Float = 440f * 2f.pow((m - 69) / 12f)
