/*
 * Turns a mono block into interleaved stereo. When enabled, it widens the image and adds a
 * synthesized sub-bass that tracks the firing frequency and load. Filter, delay, phase and
 * envelope state persist across calls, so one instance serves one continuous stream. The volatile
 * settings can be changed from another thread between blocks.
 */
package com.brarotra.revdash.audio

import kotlin.ranges.coerceIn

class Immersive(private val sr: Float) {

    private val dl = DelayLine((0.02f * sr).toInt() + 8)
    private val dr = DelayLine((0.02f * sr).toInt() + 8)
    private val hpL = Biquad().also { it.highpass(sr, 400f, 0.7f) }
    private val hpR = Biquad().also { it.highpass(sr, 400f, 0.7f) }
    private val subLp1 = Biquad().also { it.lowpass(sr, 100f, 0.8f) }
    private val subLp2 = Biquad().also { it.lowpass(sr, 100f, 0.8f) }
    private val rumbleLp = OnePoleLP().also { it.set(sr, 45f) }
    private var rnd = 1234567
    private fun noise(): Float {
        // Linear congruential step; bits 8 to 23 map to roughly -1 to 1.
        rnd = rnd * 1103515245 + 12345; return ((rnd ushr 8) and 0xFFFF) / 32768f - 1f
    }
    private val subDc = Biquad().also { it.highpass(sr, 24f, 0.7f) }
    private val pulseLp = Biquad().also { it.lowpass(sr, 70f, 1.1f) }
    private var ph1 = 0f; private var ph2 = 0f
    private var pulse = 0f
    private var subEnv = 0f
    /**
     * Per-sample coefficient for a 50 ms load follower.
     */
    private val kEnv = 1f - kotlin.math.exp(-1f / (sr * 0.05f))

    @Volatile var enabled = false
    @Volatile var width = 0.6f
    @Volatile var sub = 0.7f

    fun process(
        mono: FloatArray, n: Int, out: FloatArray,
        firingHz: Float, load: Float, combustion: Boolean
    ) {
        if (!enabled) {
            // Bypass copies mono to both channels; out must hold 2*n values in either mode.
            for (i in 0 until n) { out[i * 2] = mono[i]; out[i * 2 + 1] = mono[i] }
            return
        }
        val w = width * 0.45f
        val subAmt = sub * (if (combustion) 1f else 0.5f)
        val hz = firingHz.coerceIn(8f, 400f)
        val hz2 = hz * 0.5f

        for (i in 0 until n) {
            val x = mono[i]
            // ── Stereo ayırma
            val h = (hpL.process(dl.process(x, (0.008f * sr).toInt())) -
                     hpR.process(dr.process(x, (0.013f * sr).toInt()))) * w
            val l = x + h
            val r = x - h

            // ── Sub: iki harmonik sin + gürültü + puls
            subEnv += (load - subEnv) * kEnv
            ph1 += hz / sr;  if (ph1 >= 1f) ph1 -= 1f
            ph2 += hz2 / sr; if (ph2 >= 1f) ph2 -= 1f
            val s1 = kotlin.math.sin(ph1 * TAU)
            val s2 = kotlin.math.sin(ph2 * TAU)
            val body = s1 * 0.55f + s2 * 0.45f

            // Alçak geçirgen gürültü → gürleme bileşeni
            val rumble = rumbleLp.process(noise()) * 3f

            // Puls: ph2 her turda sıfırlanınca tetiklenir
            if (ph2 < hz2 / sr) pulse = 1f
            // The decay per sample is capped at 50%, so the pulse cannot flip sign at high rates.
            pulse *= 1f - (hz2 * 2f / sr).coerceAtMost(0.5f)
            val pulseSmooth = pulseLp.process((pulse - 0.5f) * 2f) * 1.4f

            // Sine body weight falls as hz rises: 1 at 90 Hz, 0.5 at 150 Hz, and 0.25 from 180 Hz
            // up.
            val subMix = (body * (1f - (hz - 90f) / 120f).coerceIn(0.25f, 1f) * 0.7f +
                        pulseSmooth * (if (combustion) 0.75f else 0.25f) +
                        rumble * 0.3f) * (0.3f + 0.7f * subEnv) * subAmt * 1.1f
            // Two 100 Hz lowpasses keep the sub in the bass band, and the 24 Hz highpass removes
            // any DC offset.
            val subOut = subDc.process(subLp2.process(subLp1.process(subMix)))

            out[i * 2] = soft(l + subOut)
            out[i * 2 + 1] = soft(r + subOut)
        }
    }

    private fun soft(x: Float) = if (x > 0.95f || x < -0.95f) kotlin.math.tanh(x) else x

    private class DelayLine(size: Int) {
        private val buf = FloatArray(size)
        private var w = 0
        /**
         * Reads before writing, so the result is the input from d calls earlier; d is clamped to
         * fit the ring.
         */
        fun process(x: Float, delay: Int): Float {
            val d = delay.coerceIn(1, buf.size - 1)
            val r = w - d
            val ri = if (r < 0) r + buf.size else r
            val y = buf[ri]
            buf[w] = x
            w++; if (w >= buf.size) w = 0
            return y
        }
    }
}
