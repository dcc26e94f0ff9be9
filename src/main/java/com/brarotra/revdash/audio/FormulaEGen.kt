package com.brarotra.revdash.audio

import kotlin.math.min

// Formula E-style: an electric whine that climbs with rpm, an aero "rush" growing
// with speed, and a high hiss under load.
internal class FormulaEGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val w1 = Osc(); private val w2 = Osc(); private val w3 = Osc()
    private val aero = Biquad(); private val hiss = Biquad()
    init { hiss.highpass(sr, 5000f, .7f) }

    override fun block(v: VoiceIn, n: Int) {
        // Cutoff rises 10 Hz per km/h, reaching 1150 Hz at 100 km/h.
        aero.lowpass(sr, 150f + v.speedKmh * 10f, .7f)
    }

    override fun sample(v: VoiceIn): Float {
        val f = v.rpm / 60f                                                 // shaft rev/s
        // At 6000 rpm the shaft turns 100 rev/s, giving a 750 Hz whine.
        val whine = f * 7.5f                                               // whine climbs with rpm
        // The engine fades in below 1200 rpm (20 rev/s).
        val e = min(1f, f / 20f)
        // On overrun the level is a fixed .6, ignoring load.
        val engine = (w1.sine(whine, sr) * .5f + w2.sine(whine * 2f, sr) * .15f + w3.sine(f * 2.3f, sr) * .2f) *
            (if (v.overrun) .6f else .25f + v.load * .75f) * e
        val rush = aero.process(noise()) * min(1f, v.speedKmh / 150f) * .6f
        val wind = hiss.process(noise()) * .04f * v.load * e
        return (engine + rush + wind) * 1.4f
    }
}
