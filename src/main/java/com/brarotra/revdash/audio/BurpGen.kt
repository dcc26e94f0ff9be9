package com.brarotra.revdash.audio

import kotlin.math.pow
import kotlin.math.tanh

// Synthesized burp: a low voiced growl through a big throat that opens from "uh" toward "ah"
// with load, one big burp on each shift, and tummy gurgles at a stop.
internal class BurpGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val src = Osc(); private val wobble = Osc(); private val bubble = Osc()
    private val throat = Formants(sr, 6f).also { it.scale = .8f }   // big, low throat
    private val burp = Event(); private val gurgle = Event()
    private var gurglePitch = 150f

    override fun block(v: VoiceIn, n: Int) {
        if (v.shift) burp.start(.6f)                         // one big burp on each shift
        // tummy gurgles at a stop, a bubble now and then
        if (!gurgle.on && v.speedKmh < 2f && v.load < .1f && chance(.005f)) {
            gurgle.start(.18f); gurglePitch = 150f + 60f * noise()
        }
        // the growl opens with load; a burp is wide open
        throat.target(Vowels.u, Vowels.a, if (burp.on) 1f else v.load)
        throat.block(n)
    }

    override fun sample(v: VoiceIn): Float {
        val burpAmp = if (burp.on) 1.2f * (1f - burp.t) else 0f
        val amp = v.load.pow(.8f) * .8f + burpAmp
        // The growl rises with revs; a burp drops lower as it ends, with a rough 9 Hz wobble.
        val f = (70f + v.rel * 90f) * (if (burp.on) .8f - .2f * burp.t else 1f) * (1f + .06f * wobble.sine(9f, sr))
        var s = throat.process(src.saw(f, sr)) * amp
        if (gurgle.on) { s += bubble.sine(gurglePitch * (1f + gurgle.t), sr) * (1f - gurgle.t) * .35f; gurgle.step(sr) }
        burp.step(sr)
        return tanh(s * 2f)
    }
}
