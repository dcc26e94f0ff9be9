package com.brarotra.revdash.audio

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.tanh

// Three tiny high voices chattering syllables (a random vowel each) faster with revs and
// load; when excited they giggle "he-he", and each shift brings a falling "wheee".
internal class BabbleGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private class Voice(sr: Float, val pitch: Float) {
        val osc = Osc(); val syl = Event(); var f = pitch; var until = 0f
        val fm = Formants(sr, 7f).also { it.scale = 1.4f }   // small vocal tract
    }
    private val voices = arrayOf(Voice(sr, 380f), Voice(sr, 450f), Voice(sr, 520f))
    private val whee = Event()

    override fun block(v: VoiceIn, n: Int) {
        if (v.shift) whee.start(.7f)                            // "wheee" on each shift
        val excited = v.load > .75f
        // syllables per second for each voice
        val rate = 1.2f + 6f * v.rel + 3f * v.load
        for (vo in voices) {
            vo.until -= n / sr
            if (vo.until <= 0f && !vo.syl.on) {
                // The gap jitters to 60–140% of 1/rate.
                vo.until = (1f / rate) * (1f + .4f * noise())
                val giggle = excited && chance(.5f)
                vo.fm.target(if (giggle) Vowels.e else Vowels.all[((noise() * .5f + .5f) * 4.99f).toInt()])
                vo.f = vo.pitch * (if (giggle) 1.5f else .9f + .25f * (noise() * .5f + .5f))
                vo.syl.start(if (giggle) .07f else .09f + .1f * (1f - v.rel))
            }
            if (whee.on) vo.fm.target(Vowels.i)
            vo.fm.block(n, .02f)
        }
    }

    override fun sample(v: VoiceIn): Float {
        var s = 0f
        for (vo in voices) {
            // wheee: every voice glides down from 1.6x its pitch
            val env = if (whee.on) 1f - whee.t else if (vo.syl.on) sin(PI.toFloat() * vo.syl.t) else 0f
            val f = if (whee.on) vo.pitch * (1.6f - .5f * whee.t) else vo.f
            s += vo.fm.process(vo.osc.saw(f, sr)) * env
            vo.syl.step(sr)
        }
        whee.step(sr)
        return tanh(s * (.9f + .9f * v.load))
    }
}
