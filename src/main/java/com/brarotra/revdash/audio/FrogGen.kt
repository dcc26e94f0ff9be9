package com.brarotra.revdash.audio

import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

// Frog voice with three modes driven by the car:
//   idle     (0) — a croak through u/o formants that opens with load, lip pops on shifts.
//   serenade (1) — sustained load at higher revs: a run of bright "ding" notes.
//   converse (2) — overrun at speed: a burst of up to six falling "A" barks.
internal class FrogGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val voice = Osc(); private val vib = Osc()
    private val fm = Formants(sr, 9f)
    private val nasal = Biquad(); private val lipLp = OnePoleLP(); private var lipPhase = 0f
    // The ding, the bark and the lip pop sound over the croak, so each has its own oscillator,
    // formants or filter.
    private val dingOsc = Osc(); private val barkOsc = Osc(); private val popLp = OnePoleLP()
    private val dingFm = Formants(sr, 9f); private val barkFm = Formants(sr, 9f)
    private val formants = arrayOf(fm, dingFm, barkFm)
    private var lipFlap = 0f
    private val ding = Event()
    private val syl = Event()
    private val pop = Event()
    private var dingPitch = 520f
    private var vowelCur: Vowel = Vowels.a

    private var mode = 0 // 0 = idle, 1 = serenade, 2 = converse
    private var modeT = 0f
    private var dingIdx = 0
    private var untilDing = 0f
    private var sylIdx = 0

    /**
     * Each ten-step cycle holds eight dings, one beat of rest and one double-length rest.
     */
    private val dingPattern = intArrayOf(0, 0, 0, 0, -1, 0, 0, 0, 0, -2)  // -1=pause, -2=long pause

    init {
        nasal.bandpass(sr, 250f, 2f)
        lipLp.set(sr, 1800f); popLp.set(sr, 1800f)
    }

    override fun block(v: VoiceIn, n: Int) {
        modeT += n / sr
        if (v.shift) pop.start(.12f)

        val serenade = v.load > .45f && v.rel > .3f                    // sing under sustained load
        val converse = v.overrun && v.speedKmh > 12f && v.rel > .25f   // bark on overrun at speed
        when (mode) {
            0 -> {
                // Idle must last .6 s before barking or .9 s before singing. Barking is checked
                // first and wins.
                if (converse && modeT > .6f) { mode = 2; modeT = 0f; sylIdx = 0 }
                else if (serenade && modeT > .9f) { mode = 1; modeT = 0f; dingIdx = 0; untilDing = 0f }
            }
            1 -> when {
                // Barking interrupts singing at once, with no dwell time.
                converse -> { mode = 2; modeT = 0f; sylIdx = 0 }
                !serenade && modeT > .4f -> { mode = 0; modeT = 0f; sylIdx = 0 }
                // sing for a while, shorter at high revs, then fall back to idle
                modeT > 2.6f + (1f - v.rel) * 1.5f -> { mode = 0; modeT = 0f }
            }
            // A bark run ends after six barks or when overrun at speed stops; entering mode 2
            // resets sylIdx.
            2 -> if (!converse || sylIdx >= 6) { mode = 0; modeT = 0f }
        }

        if (mode == 1) {
            untilDing -= n / sr
            if (untilDing <= 0f) {
                val step = dingPattern[dingIdx % dingPattern.size]
                dingIdx++
                val interval = 60f / (330f + v.rel * 300f)
                // The beat is 0.18 s at rel 0 and about 0.095 s at rel 1.
                if (step == 0) {
                    ding.start(.85f * interval)
                    // every five dings the pitch moves up and back
                    dingPitch = (500f + v.rel * 180f) * (if (dingIdx / 5 % 2 == 0) 1f else 1.19f)
                }
                // A -1 step waits one silent beat; -2 waits two.
                untilDing = interval * (if (step == -2) 2f else 1f)
            }
        }
        // Barks never overlap: the next starts only after the previous one ends.
        if (mode == 2 && !syl.on && sylIdx < 6) {
            syl.start(.16f); vowelCur = Vowels.a; sylIdx++   // "A!" agitated bark
        }

        for (fm in formants) {
            when (mode) {
                1 -> fm.target(Vowels.i)              // bright, singing vowel
                2 -> fm.target(if (syl.t < .6f) vowelCur else Vowels.u) // "A-WA"
                else -> fm.target(Vowels.u, Vowels.o, v.load)
            }
            // A .02 s glide, half the default, makes sung and barked vowels change faster.
            fm.block(n, .02f)
        }
    }

    override fun sample(v: VoiceIn): Float {
        // voice source: saw with a decaying lip-flap accent + vibrato
        val flap = 22f + 30f * v.rel           // lip flap rate rises with revs
        lipPhase += flap / sr
        if (lipPhase >= 1f) { lipPhase -= 1f; lipFlap = 1f }
        val open = lipFlap
        lipFlap *= .93f
        val f0 = (105f + v.rel * 150f) * (1f + .02f * vib.sine(5f, sr))
        val glot = voice.saw(f0, sr) * (.4f + .6f * open)

        var s = 0f
        // level follows load and mode
        val gate = (.35f + .65f * v.load) * when (mode) {
            1 -> .35f
            2 -> .15f
            else -> 1f
        }
        s += lipLp.process(fm.process(glot)) * gate * 1.6f
        // throat/nasal body
        s += nasal.process(glot) * .5f * gate

        // ding: saw plus an octave sine, short attack and a falling tail
        if (ding.on) {
            val tt = ding.t
            val pitch = dingPitch * (1.08f - tt * .1f)           // slight downward bend
            val env = min(1f, tt / .02f) * (1f - tt).pow(1.5f)   // fast onset, long decay
            // t·len is elapsed seconds, so the sine runs at 2π·2·pitch·s, an octave above pitch.
            val bell = dingOsc.saw(pitch, sr) * .5f + sin(pitch * TAU * 2f * tt * ding.len) * .25f
            s += dingFm.process(bell) * env * (.9f + .4f * v.load) * 2.6f
            // Stepping after use makes the first sample t = 0, where env is 0.
            ding.step(sr)
        }
        if (syl.on) {
            val tt = syl.t
            // sylIdx is already incremented, so the first bark starts near 305 Hz and the sixth
            // near 180 Hz.
            val pitch = (330f - sylIdx * 25f) * (1.05f - .1f * tt)   // bark falls
            val env = min(1f, tt / .03f) * (1f - tt)
            s += barkFm.process(barkOsc.saw(pitch, sr)) * env * 2.4f
            syl.step(sr)
        }
        if (pop.on) { s += popLp.process(noise()) * (1f - pop.t) * .9f; pop.step(sr) }
        return tanh(s)
    }
}
