package com.brarotra.revdash.audio

import kotlin.math.min
import kotlin.math.tanh

/**
 * Maneki-neko: a synthesized "nya~" meow (a formant vowel sweep) fires on shifts,
 * throttle presses and hard pulls, a sad meow fires on overrun at speed, and a
 * purr sits underneath, fading as the speed rises.
 */
class CatGen(sr: Float, p: EngineProfile) : Gen(sr, p) {

    private val src = Osc()
    private val vibrato = Osc()
    private val formants = Formants(sr, 9f).also { it.scale = 1.25f } // small cat vocal tract
    private val meow = Event()
    private var base = 500f
    private var sad = false          // overrun → sad meow
    private val breath = Biquad().apply { bandpass(sr, 3000f, 1.0f) }

    private val purrOsc = Osc()
    private val purrLp = OnePoleLP().apply { set(sr, 260f) }

    private var cooldown = 0f
    private var lastLoad = 0f

    override fun block(v: VoiceIn, n: Int) {
        val dt = n / sr
        cooldown -= dt
        // Rising edge only: true on the one block where loadTarget crosses above 0.5, so holding
        // the pedal does not retrigger.
        val pressed = v.loadTarget > 0.5f && lastLoad <= 0.5f
        lastLoad = v.loadTarget

        // ── triggers ──────────────────────────────────────────────────────
        when {
            v.shift || pressed -> trigger(v, sad = false)
            v.load > 0.6f && cooldown <= 0f -> trigger(v, sad = false)   // "nyaaa~" on a hard pull
            // Requires cooldown to have run 2 s past zero, so the sad wail needs a longer quiet
            // gap than the other triggers.
            v.overrun && v.speedKmh > 15f && cooldown <= -2f -> trigger(v, sad = true) // long sad wail
        }

        // ── vowel sequencing over the event ───────────────────────────────
        val t = meow.t
        // The vowel sweep spans the whole event: i→e over the first 20%, e→a up to 55%, then a→u
        // to the end.
        when {
            t < 0.20f -> formants.target(Vowels.i, Vowels.e, t / 0.20f)          // "nya"
            t < 0.55f -> formants.target(Vowels.e, Vowels.a, (t - 0.20f) / 0.35f)
            else      -> formants.target(Vowels.a, Vowels.u, ((t - 0.55f) / 0.45f).coerceAtMost(1f)) // "oo~"
        }
        formants.block(n, 0.03f)
    }

    private fun trigger(v: VoiceIn, sad: Boolean) {
        // A new trigger is ignored during the first 70% of a running meow; only its tail can be
        // cut off by a restart.
        if (meow.on && meow.t < 0.70f) return  // don't stack
        this.sad = sad
        // a kitten-high base pitch with a little random variety
        base = if (sad) 380f else 430f + v.rel * 520f
        // If noise() spans -1..1, this scales the base pitch by a factor between 0.92 and 1.08.
        base *= 0.92f + (noise() * 0.5f + 0.5f) * 0.16f
        val dur = if (sad) 1.0f else 0.55f + (1f - v.rel) * 0.25f   // longer when sad or at low revs
        meow.start(dur)
        // Cooldown is 1.5 s at rel 0 and 1.0 s at rel 1.
        cooldown = 1.5f - v.rel * 0.5f
    }

    override fun sample(v: VoiceIn): Float {
        val meowSig = if (meow.on) {
            val ph = meow.t
            val envShape = if (sad) 1.1f - 0.35f * ph                 // falling wail
                           else if (ph < 0.35f) 0.9f + (ph / 0.35f) * 0.4f   // rise
                           else 1.30f - ((ph - 0.35f) / 0.65f) * 0.5f        // fall
            val pitch = base * envShape * (1f + vibrato.sine(6f, sr) * 0.012f)
            // Phase is a fraction of the event, so the attack covers the first 6% and the release
            // the last 25%.
            val env = min(1f, ph / 0.06f) * min(1f, (1f - ph) / 0.25f)
            val s = src.saw(pitch, sr)
            val glottal = formants.process(s)
            val voiced = glottal * env * (0.7f + v.load * 0.5f) * 2.2f
            val br = breath.process(noise()) * env * 0.05f
            // The event advances only after its phase has been read for this sample.
            meow.step(sr)
            voiced + br
        } else 0f

        // ── purr underneath: low-passed noise with a 26 Hz tremolo ──
        val purrLevel = (1f - min(v.speedKmh / 40f, 0.8f)) * 0.55f   // louder at low speed
        val flutter = 0.5f + 0.5f * purrOsc.sine(26f, sr)             // purr pulse
        // Squaring keeps the pulses in 0..1 but narrows them.
        val texture = flutter * flutter                               // sharper pulses
        val purr = purrLp.process(noise()) * texture * purrLevel * 1.6f

        return tanh(meowSig + purr)
    }
}
