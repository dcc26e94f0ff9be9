/*
 * A one-pole lowpass: set turns cutoff and rate into a coefficient, and process moves the state
 * toward the input by that fraction. Because the coefficient starts at 1, the output follows the
 * input until set is called.
 */
package com.brarotra.revdash.audio

import kotlin.math.PI
import kotlin.math.exp

/** One-pole lowpass — cheap smoothing / tone control. */
class OnePoleLP {
    private var a = 1f
    private var y = 0f
    fun set(sr: Float, f: Float) {
        a = 1f - exp(-2f * PI.toFloat() * f / sr)
    }
    fun process(x: Float): Float { y += (x - y) * a; return y }
}
