package com.brarotra.revdash.audio

import kotlin.math.exp

// A vowel-shaping bank: 3 second-order resonant bandpasses in parallel, with smooth
// frequency glides so vowel changes are legato. Q sets the formant widths:
// higher Q = narrower formants.
internal class Formants(private val sr: Float, private val q: Float = 8f) {
    private val bp = Array(3) { Biquad() }
    /**
     * Starting cur equal to tgt avoids a sweep on the first blocks.
     */
    private val cur = floatArrayOf(500f, 1500f, 2500f)
    private val tgt = floatArrayOf(500f, 1500f, 2500f)
    var scale = 1f // global formant-frequency scale (<1 = bigger throat)

    fun target(v: Vowel) { tgt[0] = v.f1; tgt[1] = v.f2; tgt[2] = v.f3 }
    fun target(a: Vowel, b: Vowel, t: Float) {
        tgt[0] = a.f1 + (b.f1 - a.f1) * t; tgt[1] = a.f2 + (b.f2 - a.f2) * t; tgt[2] = a.f3 + (b.f3 - a.f3) * t
    }

    fun block(n: Int, glideSec: Float = .04f) {
        // exponential glide toward target so morphs sound continuous, not stepped
        val a = 1f - exp(-n / (sr * glideSec))
        for (i in 0..2) {
            cur[i] += (tgt[i] - cur[i]) * a
            // scale is applied after the glide, so changing it moves the filters at once.
            bp[i].setBandpass(sr, cur[i] * scale, q)
        }
    }

    fun process(x: Float): Float {
        // parallel sum: F1 has the bulk of energy, F2/F3 add the vowel's signature
        return bp[0].process(x) + bp[1].process(x) * .6f + bp[2].process(x) * .3f
    }
}
