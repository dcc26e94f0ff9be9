/*
 * A looping 32-step chip-style sequencer. onStep sets the lead glide target, the bass note and the
 * drum triggers, and sample renders lead, bass, kick, clap and a steady pad from them. block
 * advances the section on shift, retunes the filters from load and rel, and smooths playing toward
 * 1 while moving or under load. The step clock runs only while playing is above 0.05, so the
 * pattern pauses when idle.
 */
package com.brarotra.revdash.audio

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.tanh

/**
 * 8-бит слой: секвенсор на 32 шага из двух секций, по SHIFT переключает
 * лид-мелодию и бас. Продакшн: меняющийся лид, in/off beat бас,
 * четырёхударный бочонок, клэп на 2/4, холодный пад. При стоянке без газа — тише.
 */
class Synth80Gen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    // ноты двух секций (-1 = пауза), по 32 шага
    private val rest = -1
    private val lead = arrayOf(
        intArrayOf(62, 65, 69, rest, 67, rest, 65, 64, 62, rest, 57, rest, 60, 62, rest, rest,
                   62, 65, 69, rest, 72, rest, 70, 69, 67, rest, 65, rest, 64, rest, rest, rest),
        intArrayOf(70, rest, 69, rest, 67, rest, 65, rest, 64, 65, 67, rest, 69, rest, rest, rest,
                   70, rest, 69, rest, 67, rest, 65, 64, 62, rest, 61, rest, 62, rest, rest, rest)
    )
    /**
     * Bass root per section: index 0 for steps 0–15, index 1 for steps 16–31.
     */
    private val roots = arrayOf(intArrayOf(38, 34), intArrayOf(34, 33)) // D, Bb / Bb, A (+октава на weak beat)

    // лид
    private val leadSquare = Osc(); private val leadSaw = Osc()
    private val leadLp = Biquad()
    private var leadHz = 293f; private var leadTarget = 293f; private var leadEnv = 0f
    // бас
    private val bassSaw = Osc(); private val bassLp = Biquad(); private var bassHz = 73f; private var bassEnv = 0f
    // ударные
    private var kickPh = 0f; private var kick = 0f; private var clap = 0f
    private val clapBp = Biquad().apply { bandpass(sr, 1500f, 0.8f) }
    // пад
    private val pad = Array(3) { Osc() }; private val padLp = OnePoleLP().apply { set(sr, 900f) }

    private var step = 0; private var section = 0; private var stepPos = 0f
    private var playing = 0f

    override fun block(v: VoiceIn, n: Int) {
        // Shift moves to the next section, wrapping after the last, and restarts the bar.
        if (v.shift) { section = (section + 1) % lead.size; step = 0; stepPos = 0f }
        leadLp.lowpass(sr, 900f + v.load * 4500f + v.rel * 1500f, 1.6f)
        bassLp.lowpass(sr, 300f + v.load * 900f, 1.2f)
        val target = if (v.speedKmh > 2f || v.load > 0.10f) 1f else 0f
        playing += (target - playing) * (1f - blockDecay(0.6f, n))
    }

    private fun onStep() {
        val n = lead[section][step]
        if (n != rest) { leadTarget = midiHz(n); leadEnv = 1f }
        // Bass hits every even step, an octave up on every second hit. For section 0, step 6: root
        // 38, and (6/2) % 2 = 1, so the note is 50.
        if (step % 2 == 0) { val r = roots[section][step / 16]; val off = if ((step / 2) % 2 != 0) 12 else 0; bassHz = midiHz(r + off); bassEnv = 1f }
        // Kick on steps 0, 8, 16 and 24; clap on steps 8 and 24.
        if (step % 8 == 0) { kick = 1f; kickPh = 0f }
        if (step % 16 == 8) clap = 1f
    }

    override fun sample(v: VoiceIn): Float {
        if (playing > 0.05f) {
            // The step rate runs from 4 steps per second at rel 0 to 11 at rel 1.
            stepPos += (4f + v.rel * 7f) / sr
            if (stepPos >= 1f) { stepPos -= 1f; step = (step + 1) % 32; onStep() }
        }
        leadHz += (leadTarget - leadHz) * 0.004f
        // The lead decays more slowly under load: the factor is 0.99965 at load 0 and 0.99985 at
        // load 1.
        leadEnv *= 0.99985f - (1f - v.load) * 0.0002f
        bassEnv *= 0.9997f

        val lead = leadLp.process(leadSquare.square(leadHz, sr) * 0.6f + leadSaw.saw(leadHz * 1.006f, sr) * 0.5f) *
                leadEnv * (0.35f + v.load * 0.4f) * playing
        val bass = bassLp.process(bassSaw.saw(bassHz, sr)) * bassEnv * 0.55f * playing

        var drum = 0f
        // Kick pitch sweeps from 155 Hz down toward 45 Hz as kick decays.
        if (kick > 0.001f) { kickPh += (45f + kick * 110f) / sr; drum += sin(2f * PI.toFloat() * kickPh) * kick * 0.8f * playing; kick *= 0.9993f }
        if (clap > 0.001f) { drum += clapBp.process(noise()) * clap * 0.5f * playing; clap *= 0.9988f }

        // The pad grows louder as playing drops, from 0.12 up to 0.20.
        val padAmt = 0.12f + 0.08f * (1f - playing)
        val padS = padLp.process(pad[0].saw(146.8f, sr) + pad[1].saw(174.6f, sr) + pad[2].saw(220.4f, sr)) * padAmt * 0.3f
        return tanh((lead + bass + drum + padS) * 1.4f)
    }
}
