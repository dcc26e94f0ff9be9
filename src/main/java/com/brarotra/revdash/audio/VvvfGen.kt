/*
 * Synthesises an inverter-driven train sound one sample at a time. block runs once per audio block
 * and picks the carrier pitch from speed and a gate target from load and overrun. sample then
 * smooths the gate and mixes carrier whine, speed hum, rail-joint thumps and rolling noise. block
 * must run before the samples of each block, or fm, fc and gateTarget keep stale values.
 */
package com.brarotra.revdash.audio

import kotlin.math.min

/** VVVF inverter sound: square carrier with modulation, speed-locked hum, scale-stepped whine. */
class VvvfGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val carrier = Osc(); private val mod = Osc(); private val hum = Osc()
    private var fm = 0f; private var fc = 349.23f // first note of the scale
    private val toneLp = Biquad().apply { lowpass(sr, 3000f, 0.7f) }
    private val scale = floatArrayOf(349.23f, 392f, 440f, 466.16f, 523.25f, 587.33f, 622.25f, 698.46f)
    /**
     * kGate is the fraction of the remaining gap to gateTarget that the gate closes on each
     * sample.
     */
    private var gate = 0f; private var gateTarget = 0f; private val kGate = 1f - decay(0.03f)
    private val roll = Biquad().apply { lowpass(sr, 400f, 0.7f) }
    private val thumpOsc = Osc(); private var thumpEnv = 0f
    private val thumpDecay = decay(0.035f)
    private var sinceJoint = 0f; private var secondHit = false

    override fun block(v: VoiceIn, n: Int) {
        fm = v.speedKmh * 2.2f
        val sub = when {
            // Below 30 km/h the pitch steps through the scale, e.g. 15 km/h gives index 4, or
            // 523.25 Hz; 29.9 km/h gives 7.97, which truncates to 7.
            v.speedKmh < 30f -> scale[((v.speedKmh / 30f) * 8f).toInt().coerceIn(0, 7)]
            // Above 30 km/h the carrier is a multiple of fm, e.g. 40 km/h gives fm 88 and a target
            // of 792 Hz.
            v.speedKmh < 50f -> fm * 9f
            v.speedKmh < 70f -> fm * 5f
            v.speedKmh < 90f -> fm * 3f
            else -> fm                     // synchronous
        }
        // Each block covers 60% of the gap, so steps glide rather than jump.
        fc += (sub - fc) * 0.6f
        val accel = v.load > 0.25f || v.overrun
        // The gate is full while accelerating or in overrun, 15% while coasting and silent below 1
        // km/h.
        gateTarget = if (accel) 1f else if (v.speedKmh < 1f) 0f else 0.15f
    }

    override fun sample(v: VoiceIn): Float {
        gate += (gateTarget - gate) * kGate
        val car = carrier.square(fc, sr) * 0.35f * (0.65f + 0.35f * mod.sine(fm.coerceAtLeast(3f), sr))
        val whine = toneLp.process(car)
        val humS = hum.sine(fm.coerceAtLeast(1f) * 2f, sr) * 0.15f * min(1f, v.speedKmh / 10f)
        val drive = if (v.overrun) 0.6f else 0.4f + v.load * 0.6f
        var y = (whine + humS) * gate * drive

        // Rail-joint thump spaced by physically travelled distance (25 m period).
        val mps = v.speedKmh / 3.6f
        // Metres travelled per sample, e.g. 90 km/h is 25 m/s, or 25/sr.
        sinceJoint += mps / sr
        // The second hit comes 2.5 m after each joint, once per 25 m, and only if the first thump
        // has fallen below half.
        if (!secondHit && sinceJoint >= 2.5f && sinceJoint < 25f && thumpEnv < 0.5f && mps > 1f) {
            secondHit = true; thumpEnv = 1f; thumpOsc.reset()
        }
        // Subtracting keeps the overshoot, so joint spacing stays exact at any speed.
        if (sinceJoint >= 25f) { sinceJoint -= 25f; secondHit = false
            if (mps > 1f) { thumpEnv = 1f; thumpOsc.reset() } }
        if (thumpEnv > 0.001f) {
            val th = (thumpOsc.sine(55f, sr) + noise() * 0.3f) * thumpEnv * 0.5f * min(1f, mps / 10f)
            y += th; thumpEnv *= thumpDecay
        }
        y += roll.process(noise()) * min(1f, v.speedKmh / 80f) * 0.5f
        return y * 1.5f
    }
}
