package com.brarotra.revdash.audio

import kotlin.math.pow
import kotlin.math.tanh

// Synthesized fart: a flap pulse train through two bandpass "cheeks" plus a noisy
// air rush; the pitch rises with revs and carries a slow wobble.
internal class FartGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val cheek1 = Biquad(); private val cheek2 = Biquad(); private val air = Biquad()
    private val wobble = Osc(); private val prrt = Event()
    private var phase = 0f; private var period = .01f; private var flap = 0f
    private var sputterGap = 0f; private var sputter = 0f
    private var squeak = 0f

    init { air.bandpass(sr, 1100f, .8f) }

    override fun block(v: VoiceIn, n: Int) {
        val low = (170f + v.rel * 120f); val hi = 420f + v.rel * 380f
        cheek1.setBandpass(sr, low, 2.2f); cheek2.setBandpass(sr, hi, 3f)
        // A shift restarts the burst in every block where it is set, even mid-burst.
        if (v.shift) prrt.start(.28f)                    // one big PRRRT on each shift
        // sputters on overrun at speed, spaced by a random gap
        sputterGap -= n / sr
        // With noise() in −1..1, the next sputter waits 0.25 to 0.85 s.
        if (v.overrun && v.speedKmh > 10f && sputterGap <= 0f) { sputter = 1f; sputterGap = .25f + .6f * (noise() * .5f + .5f) }
        sputter *= blockDecay(.07f, n)
        if (v.speedKmh < 2f && v.load < .1f && chance(.004f)) squeak = 1f   // idle squeakers
        squeak *= blockDecay(.12f, n)
    }

    override fun sample(v: VoiceIn): Float {
        val shiftBoost = if (prrt.on) 1.6f else 1f
        val amp = maxOf(v.load.pow(.7f) * .9f, sputter, squeak * .4f) + if (prrt.on) .8f * (1f - prrt.t) else 0f
        // Silent samples still advance prrt, so the shift burst keeps its length; the filters and
        // the flap phase stay frozen.
        if (amp < .003f) { prrt.step(sr); return 0f }
        // squeakers ride a high pitch
        val rate = (55f + v.rel * 150f + squeak * 240f) * shiftBoost * (1f + .08f * wobble.sine(5.5f, sr))
        phase += 1f / sr
        // Each period is jittered to 85–115% of 1/rate. At 100 Hz that is about 8.7 to 11.8 ms.
        if (phase >= period) { phase -= period; period = 1f / (rate * (.85f + (noise() * .5f + .5f) * .3f)); flap = 1f }
        val bump = flap - .35f; flap *= .9f
        val body = cheek1.process(bump) * 1.4f + cheek2.process(bump) * .7f +
            air.process(noise()) * .18f * v.load
        prrt.step(sr)
        return tanh(body * amp * 3f)
    }
}
