/*
 * Renders a theremin-like drone from several layers: a sine voice with vibrato and a faint third
 * partial, tremolo, a ring-modulated tone and a fixed 60/120 Hz hum. block maps rel to pitch and
 * load to the modulation rates.
 */
package com.brarotra.revdash.audio

import kotlin.math.pow

/** НЛО: тёмный зловещий гул. Вибрато + тремоло + кольцевая модуляция + дрон. */
class UfoGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val th = Osc(); private val th3 = Osc()
    private val vib = Osc(); private val wob = Osc()
    private val r1 = Osc(); private val r2 = Osc()
    private val h1 = Osc(); private val h2 = Osc()
    private var pitch = 200f; private var vibRate = 5f; private var wobRate = 2f

    override fun block(v: VoiceIn, n: Int) {
        // Pitch spans 2.2 octaves: 200 Hz at rel 0 and about 919 Hz at rel 1.
        pitch = 200f * 2f.pow(v.rel * 2.2f)
        vibRate = 5f + v.load * 7f
        wobRate = 1.5f + v.load * 9f
    }

    override fun sample(v: VoiceIn): Float {
        val pitchMod = 1f + 0.025f * vib.sine(vibRate, sr)          // вибрато ±2.5%
        val theremin = th.sine(pitch * pitchMod, sr) * 0.5f + th3.sine(3f * pitch * pitchMod, sr) * 0.06f
        // The tremolo gain swings between 0.1 and 1.0.
        val trem = 0.55f + 0.45f * wob.sine(wobRate, sr)
        val ring = r1.sine(1.414f * pitch, sr) * r2.sine(37f, sr) * 0.18f
        val hum = (h1.sine(60f, sr) * 0.12f + h2.sine(120f, sr) * 0.05f)
        // The hum is added after the load gain, so it stays at a constant level.
        return (theremin * trem + ring) * (0.45f + v.load * 0.55f) + hum
    }
}
