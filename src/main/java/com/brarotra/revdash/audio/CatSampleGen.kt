package com.brarotra.revdash.audio

import java.util.Random
import kotlin.math.min
import kotlin.math.tanh

/**
 * Maneki-neko from real cat clips: a big meow on a shift (or on overrun at speed),
 * repeating meows while under load or moving, faster with revs, and a looped purr
 * underneath that fades as the speed rises.
 */
class CatSampleGen(
    sr: Float,
    p: EngineProfile,
    private val meow: SampleBank,
    purr: SampleBank?,
) : Gen(sr, p) {

    private val purrLoop = Looper(purr, sr)
    private val pool = ShotPool(4)
    private val rnd = Random(5)
    private var last = -1
    private var untilNext = 0f
    private var bigCooldown = 0f

    override fun block(v: VoiceIn, n: Int) {
        val dt = n / sr
        untilNext -= dt
        bigCooldown -= dt

        // Big nyaaa~ on a shift or on overrun at speed. Cooldown stops stacking.
        val big = (v.shift || (v.overrun && v.speedKmh > 15f))
        // The cooldown is 0.9 s after a shift and 1.8 s after an overrun meow, so a held overrun
        // repeats slowly.
        if (big && bigCooldown <= 0f) {
            val greeting = v.overrun && !v.shift    // lower and slower on overrun
            last = pick(meow, rnd, last = last)
            pool.free().play(
                meow, last,
                rate = if (greeting) 0.80f else 1.05f + v.rel * 0.30f,
                gain = 1.1f,
                sr = sr,
                maxSec = 1.20f,     // hard cap so it never goes on forever
            )
            bigCooldown = if (greeting) 1.8f else 0.9f
            // Holds off the repeating meows for 0.35 s so they do not land on the big one.
            untilNext = 0.35f
        }

        // Repeating meows while under load or moving, faster as the revs rise.
        val high = v.load > 0.12f || v.speedKmh > 8f
        if (high && untilNext <= 0f) {
            last = pick(meow, rnd, last = last)
            // Higher-pitched than the big nyaaa, and bounded so it never drags on.
            pool.free().play(
                meow, last,
                rate = (1.15f + v.rel * 0.55f) * (0.95f + rnd.nextFloat() * 0.1f),
                gain = 0.55f + v.load * 0.6f,
                sr = sr,
                fadeMs = 3.0f,
                maxSec = 0.11f + (1f - v.rel) * 0.05f,   // hard cap: no lingering tail
            )
            // The base interval is 1/(5 + 11·rel): 0.2 s at rel 0, 62.5 ms at rel 1, jittered by
            // ±8%.
            untilNext = (1.0f / (5f + v.rel * 11f)) * (0.92f + rnd.nextFloat() * 0.16f)
        }
    }

    override fun sample(v: VoiceIn): Float {
        // The purr is 0.9 at standstill, with a floor of 0.135 from 25.5 km/h upward.
        val purrLevel = (1f - min(v.speedKmh / 30f, 0.85f)) * 0.9f   // fades with speed
        val purrSig = purrLoop.next() * purrLevel * 1.4f
        val shots = pool.mix() * 2.2f
        return tanh(shots + purrSig)
    }
}
