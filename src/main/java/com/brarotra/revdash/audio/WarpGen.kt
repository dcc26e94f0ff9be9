/*
 * Produces a synthetic drone one sample at a time. block derives filter cutoffs, base pitch and
 * LFO rate from load and rel, and detects the upward load edge that starts the jump sweep. sample
 * mixes saws, sub, shimmer, whistles and the sweep. jumpT advances in sample and is read back by
 * block to retune jumpBp.
 */
package com.brarotra.revdash.audio

import kotlin.math.exp

/**
 * Warp-drive hum: a detuned saw stack through a resonant lowpass with a sub sine and LFO,
 * band-passed noise shimmer, rel-driven whistles, and a one-shot rising "jump" sweep when
 * load crosses 80%.
 */
class WarpGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val d = Array(4) { Osc() }; private val sub = Osc(); private val lfo = Osc()
    private val wh1 = Osc(); private val wh2 = Osc()
    private val jump = Osc(); private var jumpEnv = 0f; private var jumpT = 0f
    private val lp = Biquad()
    private val shimmer = Biquad()
    private val jumpBp = Biquad()
    private var f0 = 32f; private var lfoRate = 0.4f; private var lastLoad = 0f
    private val jumpDecay = decay(0.7f)

    override fun block(v: VoiceIn, n: Int) {
        // E.g. load 0.5 and rel 0.2 give 120 + 550 + 100 = 770 Hz, or 462 Hz in overrun.
        val cut = 120f + v.load * 1100f + v.rel * 500f
        lp.lowpass(sr, if (v.overrun) cut * 0.6f else cut, 3.5f)
        shimmer.setBandpass(sr, 700f + v.rel * 5500f, 9f)
        f0 = 32f + v.rel * 22f; lfoRate = 0.35f + v.rel * 3.2f
        // Triggers only on an upward crossing of 0.8, and only once the previous jump has faded
        // below 0.05.
        if (v.load > 0.8f && lastLoad <= 0.8f && jumpEnv < 0.05f) { jumpEnv = 1f; jumpT = 0f }
        lastLoad = v.load
        // The sweep, 120·e^(4.5t), reaches its 6000 Hz cap after about 0.87 s; the bandpass is
        // retuned once per block, while the sine follows it every sample.
        if (jumpEnv > 0.001f) jumpBp.setBandpass(sr, minOf(6000f, 120f * exp(jumpT * 4.5f)), 4f)
    }

    override fun sample(v: VoiceIn): Float {
        var y = d[0].saw(f0, sr) * 0.4f + d[1].saw(f0 * 1.007f, sr) * 0.4f +
                d[2].saw(f0 * 2.01f, sr) * 0.25f + d[3].saw(f0 * 3.0f, sr) * 0.12f
        y = lp.process(y)
        val lfoGain = 0.65f + 0.35f * lfo.sine(lfoRate, sr)
        val loadGain = 0.5f + 0.5f * v.load
        y = (y * 1.4f + sub.sine(f0, sr) * 0.35f) * lfoGain * loadGain
        y += shimmer.process(noise()) * 0.35f * (0.25f + v.load)
        // The whistle runs from 180 Hz at rel 0 to 2780 Hz at rel 1, plus its octave, and is
        // silent at zero load.
        y += (wh1.sine(180f + v.rel * 2600f, sr) * 0.07f + wh2.sine((180f + v.rel * 2600f) * 2f, sr) * 0.03f) * v.load
        if (jumpEnv > 0.001f) {
            jumpT += 1f / sr
            val jf = minOf(6000f, 120f * exp(jumpT * 4.5f))
            y += (jump.sine(jf, sr) * 0.25f + jumpBp.process(noise()) * 0.6f) * jumpEnv
            jumpEnv *= jumpDecay
        }
        return y * 1.2f
    }
}
