/*
 * Sample-based ship ambience. A wave loop and a load-driven splash loop play continuously, and a
 * speed-tuned noise band adds rush. Horn, creak and gull one-shots are fired from block into a
 * shared four-slot ShotPool. A null horn, creak or gull bank disables that one-shot.
 */
package com.brarotra.revdash.audio

import java.util.Random
import kotlin.math.min
import kotlin.math.tanh

class ShipSampleGen(
    sr: Float, p: EngineProfile,
    waves: SampleBank?, flap: SampleBank?, creak: SampleBank?, horn: SampleBank?, gull: SampleBank?
) : Gen(sr, p) {
    private val wavesLoop = Looper(waves, sr)
    private val flapLoop = Looper(flap, sr, 0.30f)
    private val creak = creak; private val horn = horn; private val gull = gull
    private val pool = ShotPool(4)
    /**
     * The seed is fixed, so every instance draws the same sequence of picks and pitch offsets.
     */
    private val rnd = Random(9)
    /**
     * Starts at 20 s, already past the 8 s gate, so the first departure can honk at once.
     */
    private var hornAt = 20f
    private var moving = false
    private val rush = Biquad()
    private var speedSm = 0f

    override fun block(v: VoiceIn, n: Int) {
        val dt = n / sr
        hornAt += dt
        // Speed is smoothed per block so the rush and wave levels glide rather than step with each
        // reading.
        speedSm += (v.speedKmh - speedSm) * (1f - blockDecay(0.8f, n))
        rush.setBandpass(sr, 300f + min(speedSm / 60f, 1.2f) * 900f, 0.9f)

        val nowMoving = v.speedKmh > 6f
        if (horn != null && ((nowMoving && !moving && hornAt > 8f) || (nowMoving && hornAt > 75f))) {
            pool.free().play(horn, pick(horn, rnd), 1f, 0.9f, sr, fadeMs = 40f); hornAt = 0f
        }
        moving = nowMoving

        // Creaks are not gated against each other. Overlaps are bounded only by the pool, which
        // steals the slot nearest its end.
        if (creak != null && chance(0.0025f + v.load * 0.012f)) {
            pool.free().play(creak, pick(creak, rnd), 0.9f + rnd.nextFloat() * 0.2f, 0.5f, sr)
        }
        if (gull != null && chance(0.0012f)) {
            pool.free().play(gull, pick(gull, rnd), 0.95f + rnd.nextFloat() * 0.1f, 0.45f, sr)
        }
    }

    override fun sample(v: VoiceIn): Float {
        val rich = min(speedSm / 60f, 1.2f)
        val waves = wavesLoop.next() * (0.7f + 0.5f * rich)
        val flap = flapLoop.next(0.9f + v.load * 0.3f) * (0.12f + v.load * 0.6f) // плеск с нагрузкой
        val rushS = rush.process(noise()) * rich * 0.25f
        return tanh((waves + flap + rushS + pool.mix()) * 1.5f)
    }
}
