package com.brarotra.revdash.audio

import java.util.Random

/**
 * Turbo "burps" from a sample bank, overlapping freely in a shot pool so bursts
 * can stack up. Fires on every shift, and more often under load.
 */
class BurpSampleGen(
    sr: Float,
    p: EngineProfile,
    private val bank: SampleBank,
) : Gen(sr, p) {

    /**
     * Fixed seed, so shot timing and sample choice repeat identically on every run.
     */
    private val rnd = Random(7)
    private val pool = ShotPool(3)
    private var last = -1
    private var untilNext = 0f

    override fun block(v: VoiceIn, n: Int) {
        untilNext -= n / sr
        val underThrottle = (v.load > 0.15f)   // under throttle
        val rate = if (underThrottle) 0.9f + v.rel * 3.5f else 0.25f   // shots per second
        if (v.shift || untilNext <= 0f) {
            // The next interval is 1/rate jittered by ±20%: at the idle rate of 0.25 a shot comes
            // every 3.2–4.8 s.
            untilNext = (1f / rate) * (0.8f + rnd.nextFloat() * 0.4f)
            val tone = when {
                // Shifts always use tone 2, whatever the load.
                v.shift -> 2
                v.load > 0.8f -> 2
                else -> 0
            }
            last = pick(bank, rnd, tone, last)
            pool.free().play(
                bank, last,
                rate = 0.9f + v.rel * 0.35f,
                gain = if (underThrottle) 0.6f + v.load * 0.6f else 0.4f,
                sr = sr,
            )
        }
    }

    override fun sample(v: VoiceIn): Float = kotlin.math.tanh(pool.mix() * 2.6f)
}
