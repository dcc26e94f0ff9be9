package com.brarotra.revdash.audio

import java.util.Random
import kotlin.math.tanh

// Fart voice built from recorded clips in a SampleBank: shots are picked by band and
// played through a small voice pool. The shot rate follows load, revs and shifts;
// idle blats are sparse and quiet.
internal class FartSampleGen(sr: Float, p: EngineProfile, private val bank: SampleBank) : Gen(sr, p) {
    private val pool = ShotPool(4)
    /**
     * The fixed seed gives every instance the same shot sequence.
     */
    private val rnd = Random(6)
    private var untilNext = 0f
    private var last = -1

    override fun block(v: VoiceIn, n: Int) {
        untilNext -= n / sr
        val idle = v.speedKmh < 2f && v.load < .12f
        val emphatic = v.shift || v.load > .8f
        val headed = emphatic || v.load > .4f
        // farts per second: cruising steady; shifts and load bring a barrage
        val rate = when {
            emphatic -> 1.5f + 9f * v.rel * (.5f + .5f * v.load)
            v.load > .15f -> 1.5f + 9f * v.rel * (.5f + .5f * v.load)
            v.overrun && v.speedKmh > 10f -> 2.5f
            else -> .35f            // quiet minimum
        }
        // A shift fires a shot at once, whatever the timer says.
        if (v.shift || untilNext <= 0f) {
            // The gap jitters to 85–115% of 1/rate. At .35 per second that is 2.4 to 3.3 s.
            untilNext = (1f / rate) * (.85f + rnd.nextFloat() * .3f)
            val band = if (emphatic) 2 else if (headed) 1 else 0
            // idle blats play quietly; otherwise louder with load
            val gain = if (idle) .35f else .5f + .7f * v.load
            // only ~60% of idle blats fire at all
            if (!idle || rnd.nextFloat() < .6f) {
                last = pick(bank, rnd, band, last)
                pool.free().play(bank, last, .85f + .45f * v.rel, gain, sr)
            }
        }
    }

    override fun sample(v: VoiceIn): Float = tanh(pool.mix() * 2.6f)
}
