package com.brarotra.revdash.audio

import kotlin.math.cos
import kotlin.math.sin

const val TAU = 6.2831855f

/** Two-pole resonant bandpass, low-pass or high-pass (RBJ cookbook). */
class Biquad {
    var b0 = 0f; var b1 = 0f; var b2 = 0f; var a1 = 0f; var a2 = 0f
    var z1 = 0f; var z2 = 0f

    /** Retune in place without clearing state (smooth RPM tracking). */
    fun setBandpass(sampleRate: Float, fc: Float, q: Float) {
        // Clamping keeps w0 below about 0.9π; at 48 kHz the centre is held within 20..21600 Hz.
        val f = fc.coerceIn(20f, sampleRate * 0.45f)
        val w0 = TAU * f / sampleRate
        val alpha = sin(w0) / (2f * q)
        val cosw = cos(w0)
        val a0 = 1f + alpha
        // The b1 term of a bandpass is always zero.
        b0 = alpha / a0; b1 = 0f
        b2 = -alpha / a0
        a1 = -2f * cosw / a0
        a2 = (1f - alpha) / a0
    }

    /** Initial retune, also clears state (safe only before streaming). */
    fun bandpass(sampleRate: Float, fc: Float, q: Float) {
        setBandpass(sampleRate, fc, q)
        z1 = 0f; z2 = 0f
    }

    /** Low-pass, retuned in place without clearing state. */
    fun lowpass(sampleRate: Float, fc: Float, q: Float) = setPass(sampleRate, fc, q, 1f)
    /** High-pass, retuned in place without clearing state. */
    fun highpass(sampleRate: Float, fc: Float, q: Float) = setPass(sampleRate, fc, q, -1f)

    // s = 1 gives the low-pass, s = -1 the high-pass: b0 = b2 = (1 - s·cos w0)/2, b1 = s·(1 - s·cos w0).
    private fun setPass(sampleRate: Float, fc: Float, q: Float, s: Float) {
        val f = fc.coerceIn(20f, sampleRate * 0.45f)
        val w0 = TAU * f / sampleRate
        val alpha = sin(w0) / (2f * q)
        val k = 1f - s * cos(w0)
        val a0 = 1f + alpha
        b0 = k / 2f / a0; b1 = s * k / a0; b2 = b0
        a1 = -2f * cos(w0) / a0
        a2 = (1f - alpha) / a0
    }

    fun process(x: Float): Float {
        // Transposed direct-form II.
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }
}

/** PolyBLEP correction for a unit band-limited step sampled at a 0-wrapping
 *  phase [t] with increment [dt]. */
internal fun blep(t: Float, dt: Float): Float = when {
    t < dt -> { val x = t / dt; x + x - x * x - 1f }
    t > 1f - dt -> { val x = (t - 1f) / dt; x * x + x + x + 1f }
    else -> 0f
}
