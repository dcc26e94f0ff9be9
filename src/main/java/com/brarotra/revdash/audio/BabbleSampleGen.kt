package com.brarotra.revdash.audio

import java.util.Random
import kotlin.math.tanh

// Babble voice from recorded clips in a SampleBank: chatter clips (tag 0) come faster with
// revs and load, a laugh (tag 2) plays on shifts and at high load; sparse at a stop.
internal class BabbleSampleGen(sr: Float, p: EngineProfile, private val bank: SampleBank) : Gen(sr, p) {
    private val pool = ShotPool(3)
    private val rnd = Random(9)
    private var untilNext = 0f
    private var last = -1

    override fun block(v: VoiceIn, n: Int) {
        untilNext -= n / sr
        val stopped = v.speedKmh < 2f && v.load < .12f
        // clips per second: sparse at a stop, chattier with revs and load
        val rate = if (stopped) .3f else 1.2f + 5f * v.rel * (.5f + .5f * v.load)
        if (v.shift || untilNext <= 0f) {
            // The gap jitters to 80–120% of 1/rate.
            untilNext = (1f / rate) * (.8f + rnd.nextFloat() * .4f)
            last = pick(bank, rnd, if (v.shift || v.load > .8f) 2 else 0, last)
            pool.free().play(bank, last, .95f + .2f * v.rel, if (stopped) .4f else .6f + .5f * v.load, sr)
        }
    }

    override fun sample(v: VoiceIn): Float = tanh(pool.mix() * 2.2f)
}
