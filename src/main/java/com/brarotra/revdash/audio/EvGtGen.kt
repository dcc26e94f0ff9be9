package com.brarotra.revdash.audio

import kotlin.math.min
import kotlin.math.pow

// Electric motor: a detuned saw stack whose pitch climbs with revs, a sub sine,
// a faint whine and an airy swoosh that opens with load and revs.
internal class EvGtGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val o = Array(4) { Osc() }
    private val sub = Osc(); private val whine = Osc()
    private val lp = Biquad(); private val lp2 = Biquad(); private val swoosh = Biquad()
    private var f0 = 45f

    override fun block(v: VoiceIn, n: Int) {
        // Overrun halves the cutoff. With load 1 and rel 1 it is 5250 Hz, or 2625 Hz on overrun.
        val base = (250f + v.load * 3200f + v.rel * 1800f) * if (v.overrun) 0.5f else 1f
        lp.lowpass(sr, base, 1.6f)
        lp2.lowpass(sr, base * 1.3f, 0.7f)
        swoosh.setBandpass(sr, 400f + v.rel * 3500f, 3f)
        // Pitch spans 3.2 octaves, from 45 Hz at rel 0 to about 414 Hz at rel 1.
        f0 = 45f * 2f.pow(v.rel * 3.2f)
    }

    override fun sample(v: VoiceIn): Float {
        val e = min(1f, v.rpm / 800f)
        val w = o[0].saw(f0, sr) * .35f + o[1].saw(f0 * 1.005f, sr) * .35f +
            o[2].saw(f0 * 1.5f, sr) * .25f + o[3].saw(f0 * 1.992f, sr) * .18f
        val low = lp2.process(lp.process(w)) + sub.sine(f0 * .5f, sr) * .35f
        val comm = whine.sine(v.rpm / 60f * 9f, sr) * .05f * e
        val air = swoosh.process(noise()) * .25f * v.load * v.rel
        // The .25 floor keeps the drone audible at 0 rpm; full gain arrives at 800 rpm.
        return (low + comm + air) * (.25f + e * .75f) * 1.3f
    }
}
