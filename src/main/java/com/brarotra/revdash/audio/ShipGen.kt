/*
 * Synthesises an engine-less ship ambience. The layers are waves and crashes shaped by two slow
 * swell sines, a speed-tuned rush, gusting wind, and one-off creak, horn and gull events. block
 * runs once per audio block: it retunes the filters and decides when events start. sample then
 * renders each output sample from that shared state. The sum is soft-clipped with tanh.
 */
package com.brarotra.revdash.audio

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Корабль. БЕЗ двигателя. Характер: тяжёлые низкие волны (сила волны
 * варьируется медленными валами). Плюс гудок теплохода (низкий, редко),
 * скрип снастей под нагрузкой, крик чайки.
 */
class ShipGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val swell1 = Osc()
    private val swell2 = Osc()
    private val waveLp = OnePoleLP().apply { set(sr, 500f) }    // тяжёлые волны
    private val waveLp2 = OnePoleLP().apply { set(sr, 500f) }
    private val crashBp = Biquad().apply { bandpass(sr, 2200f, 0.7f) }
    private val rush = Biquad()
    private val wind = Biquad()
    private val gust = Osc()
    // скрип снастей
    private val creakRes = Biquad()
    private var creakPh = 0f
    private var creakT = 1f; private var creakLen = 0.5f
    // гудок теплохода
    private val horn = Event()
    private val h1 = Osc(); private val h2 = Osc(); private val h3 = Osc(); private val hornLp = Biquad().apply { lowpass(sr, 700f, 0.9f) }
    /**
     * Seconds since the last horn, counted per block. It starts at 0, so there is no departure
     * honk in the first 8 s.
     */
    private var hornAt = 0f
    private var moving = false
    // чайка
    private val gull = Event()
    private val gullOsc = Osc(); private val gullFm = Formants(sr, 7f).apply { target(Vowels.a) }
    private var gullCalls = 0

    override fun block(v: VoiceIn, n: Int) {
        val dt = n / sr
        hornAt += dt
        val rich = min(v.speedKmh / 60f, 1.2f)
        rush.setBandpass(sr, 300f + rich * 900f, 0.9f)
        wind.setBandpass(sr, 420f + 380f * (0.5f + 0.5f * gust.sine(0.07f * n, sr)), 1.6f)

        // гудок: при трогании (была стоянка) и редко во время движения
        val nowMoving = v.speedKmh > 6f
        // A departure honk needs speed to cross 6 km/h upward with at least 8 s since the last
        // horn. While moving, another honk follows every 75 s.
        if (nowMoving && !moving && hornAt > 8f) { horn.start(2.2f); hornAt = 0f }
        if (nowMoving && hornAt > 75f) { horn.start(1.6f); hornAt = 0f }
        moving = nowMoving

        // скрип снастей — чаще под нагрузкой
        if (creakT >= 1f && chance(0.002f + v.load * 0.010f)) {
            // A new creak is drawn only when none is sounding (creakT ≥ 1). Its chance per block
            // grows with load, and its length and resonance pitch vary with noise().
            creakT = 0f; creakLen = 0.3f + (0.5f + 0.5f * noise()) * 0.5f
            creakRes.bandpass(sr, 260f + (0.5f + 0.5f * noise()) * 500f, 25f)
        }
        // чайка: редкие серии криков
        if (!gull.on && gullCalls == 0 && chance(0.0008f)) gullCalls = 2 + (1.5f + 0.5f * noise()).toInt()
        if (!gull.on && gullCalls > 0) { gull.start(0.28f); gullCalls-- }
        gullFm.block(n)
    }

    override fun sample(v: VoiceIn): Float {
        val rich = min(v.speedKmh / 60f, 1.2f)
        // sw spans 0..1, and squaring it lets the peaks dominate: sw 0.9 gives 0.81, while 0.5
        // gives 0.25.
        val sw = 0.5f + 0.25f * swell1.sine(0.11f, sr) + 0.25f * swell2.sine(0.173f, sr)
        val sw2 = sw * sw
        val waves = waveLp2.process(waveLp.process(noise())) * (0.5f + 1.2f * sw2) * (0.6f + 0.6f * rich)
        // Crashes sound only where sw2 exceeds 0.45, that is sw above about 0.67. At sw 0.9 the
        // gain is (0.81 − 0.45) · 0.5 = 0.18, times (0.4 + rich).
        val crash = crashBp.process(noise()) * max(0f, sw2 - 0.45f) * 0.5f * (0.4f + rich)
        val rushS = rush.process(noise()) * rich * 0.35f
        val windS = wind.process(noise()) * (0.08f + v.load * 0.25f + rich * 0.10f)

        var creakS = 0f
        if (creakT < 1f) {
            // The impulse rate rises from 30 to 120 Hz and back as a half-sine over the creak, and
            // each phase wrap rings the narrow Q 25 resonator. creakT reaches 1 after creakLen
            // seconds, which ends the creak.
            val sub = 30f + 90f * sin(creakT * PI.toFloat())
            creakPh += sub / sr
            var impulse = 0f
            if (creakPh >= 1f) { creakPh -= 1f; impulse = 1f }
            creakS = creakRes.process(impulse) * 2.5f * sin(creakT * PI.toFloat())
            creakT += 1f / (creakLen * sr)
        }
        var hornS = 0f
        if (horn.on) {
            val t = horn.t
            // Linear attack over the first 0.08 and release over the last 0.25 of the event's 0..1
            // progress t.
            val env = min(1f, t / 0.08f) * min(1f, (1f - t) / 0.25f)
            // гудок: низкая медь — основной тон + квинта + октава
            val tone = h1.saw(98f, sr) + h2.saw(147f, sr) * 0.7f + h3.saw(196.5f, sr) * 0.3f
            hornS = hornLp.process(tone) * env * 0.9f
            horn.step(sr)
        }
        var gullS = 0f
        if (gull.on) {
            val t = gull.t
            val pitch = 1700f - 600f * t + 150f * sin(30f * t)
            val env = sin(t * PI.toFloat())
            gullS = gullFm.process(gullOsc.saw(pitch, sr)) * env * 0.35f
            gull.step(sr)
        }
        return tanh((waves + crash + rushS + windS + creakS + hornS + gullS) * 1.3f)
    }
}
