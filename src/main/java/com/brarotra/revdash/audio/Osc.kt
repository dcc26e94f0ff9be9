/*
 * Produces sine, saw and square waves from one shared phase counted in cycles, so every waveform
 * call on an instance advances the same phase.
 */
package com.brarotra.revdash.audio

import kotlin.math.floor
import kotlin.math.sin

class Osc {
    private var ph = 0.0
    private fun advance(f: Float, sr: Float): Float {
        ph += f / sr
        // Subtracting floor keeps the phase in 0..1 even when f/sr exceeds one cycle per step.
        if (ph >= 1.0) ph -= floor(ph)   // 1周以上跳びの飽和を防ぐ
        return ph.toFloat()
    }
    fun reset() { ph = 0.0 }
    fun sine(f: Float, sr: Float): Float = sin(advance(f, sr) * TAU)
    /** polyBLEP saw — alias-free for the tonal/whine oscillators. */
    fun saw(f: Float, sr: Float): Float {
        // Clamping dt to at most 0.45 keeps the correction width under half a cycle.
        val dt = (f / sr).coerceIn(1e-6f, 0.45f)
        val p = advance(f, sr)
        return 2f * p - 1f - blep(p, dt)
    }
    /** polyBLEP square / pulse at 50% duty. */
    fun square(f: Float, sr: Float): Float {
        val dt = (f / sr).coerceIn(1e-6f, 0.45f)
        val p = advance(f, sr)
        val s = if (p < 0.5f) 1f else -1f
        // The square has edges at phase 0 and 0.5, so a correction is applied at each edge, the
        // second shifted by half a cycle.
        return s + blep(p, dt) - blep((p + 0.5f) % 1f, dt)
    }
}
