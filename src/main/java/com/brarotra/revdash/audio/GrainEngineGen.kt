/*
 * Builds an engine sound from short recorded grains, each tagged with its pitch, and repitches
 * them so the fundamental follows rpm. Two voices alternate: the current one plays while the other
 * waits, and a sine-shaped crossfade hands over when a grain nears its end or the pitch moves too
 * far from the grain's own. block runs once per audio block and updates tone filters, shift and
 * overrun pops, and blow-off arming. sample then mixes grains, pops, turbo whistle and blow-off,
 * and hybrid whine into one value.
 */
package com.brarotra.revdash.audio

import java.util.Random

class GrainEngineGen(sr: Float, p: EngineProfile, private val bank: SampleBank, private val pops: SampleBank?) : Gen(sr, p) {

    /**
     * One playback head: pos and end are fractional bank indices, and fade runs 0 to 1 in the
     * direction of fadeDir (0 means hold).
     */
    private class Voice {
        var on = false
        var pos = 0f
        var end = 0f
        var grain = -1
        var rate = 1f
        var gain = 1f
        var fade = 0f
        var fadeDir = 0
    }

    private val rnd = Random(3L)
    private val voiceA = Voice()
    private val voiceB = Voice()
    private var cur = voiceA
    private var next = voiceB
    /**
     * Crossfade length in samples, e.g. 3087 at 44100 Hz.
     */
    private val fadeLen = 0.07f * sr
    private val toneLp = OnePoleLP()
    private val toneLp2 = OnePoleLP()
    private val f0Idle = bank.f0min
    /**
     * Mean grain loudness is the reference that load scales each grain toward; the floor keeps a
     * near-silent bank from setting a tiny reference.
     */
    private val rmsRef = bank.rms.average().toFloat().coerceAtLeast(0.02f)

    private val pool = ShotPool(3)
    private var popCooldown = 0f
    private val whistle = Osc()
    private var boost = 0f
    /**
     * One-pole smoothing coefficient, about a 0.5 s time constant for the boost follower.
     */
    private val kBoost = 1f - decay(0.5f)
    private val bovBp = Biquad().also { it.bandpass(sr, 2800f, 0.9f) }
    private var bovEnv = 0f
    private val bovDecay = decay(0.22f)
    private var bovArmed = true
    private var peakLoad = 0f
    private val hybridOsc1 = Osc()
    private val hybridOsc2 = Osc()
    private var lastGrain = -1
    private var sinceSwitch = 0f

    override fun block(v: VoiceIn, n: Int) {
        // Filter cutoff rises with load and rel; at load 0 and rel 0 it is 0.44 times the profile
        // brightness.
        val bright = p.brightness * (0.55f + 0.75f * v.load) * (0.8f + 0.4f * v.rel)
        toneLp.set(sr, bright)
        toneLp2.set(sr, bright * 1.6f)
        val dt = n / sr

        popCooldown -= dt
        // Peak hold: jumps up to the current load and otherwise decays with a 0.5 s time constant,
        // scaled to the block length.
        peakLoad = maxOf(v.load, peakLoad * blockDecay(0.5f, n))
        if (p.turbo > 0f) {
            // Blow-off fires once on lift-off after high load with boost built up. It only re-arms
            // once the load target rises above 0.45 again.
            if (bovArmed && peakLoad > 0.6f && v.loadTarget < 0.15f && boost > 0.3f) { bovEnv = 1f; bovArmed = false }
            if (v.loadTarget > 0.45f) bovArmed = true
        }

        if (pops != null && pops.count > 0) {
            // Shift cracks use pop tag 0 and set a 0.25 s cooldown that also holds back overrun
            // pops.
            if (v.shift && p.shiftCrack > 0f && v.rel > 0.45f) {
                pool.free().play(pops, pops.pick(rnd, 0), 0.95f + rnd.nextFloat() * 0.1f,
                    p.shiftCrack * 0.55f, sr, 2f)
                popCooldown = 0.25f
            }
            // The chance is checked once per block, so the pop rate depends on block size as well
            // as crackle and rel.
            if (v.overrun && v.rel > 0.3f && p.crackle > 0f && popCooldown <= 0f &&
                chance(p.crackle * 0.035f * (v.rel + 0.5f))) {
                val big = chance(0.25f)
                pool.free().play(pops, pops.pick(rnd, if (big) 2 else 0),
                    0.9f + rnd.nextFloat() * 0.2f,
                    (0.28f + 0.25f * v.rel) * p.crackle, sr, 2f)
                // A big pop (tag 2, 25% of pops) blocks further pops for 0.6 s; small ones for
                // 0.12 to 0.37 s.
                popCooldown = if (big) 0.6f else 0.12f + rnd.nextFloat() * 0.25f
            }
        }
    }

    private fun load(vo: Voice, targetF0: Float) {
        var g = bank.pickGrain(targetF0, rnd, 3)
        // One retry only, so the same grain can still repeat when the second pick matches too.
        if (g == lastGrain && bank.count > 1) g = bank.pickGrain(targetF0, rnd, 5)
        lastGrain = g
        val rawRate = (targetF0 / bank.f0[g]).coerceIn(0.5f, 1.9f)
        vo.on = true; vo.grain = g
        vo.pos = (bank.grainStart(g) + bank.mark[g]).toFloat()
        vo.end = (bank.grainStart(g) + bank.grainLen - 2).toFloat()
        // Converts the pitch ratio to a step in bank samples per output sample; a 22050 Hz bank
        // played at 44100 Hz halves it.
        vo.rate = rawRate * bank.sr / sr
        // Gain scales the grain to the bank's mean RMS, limited to 0.5 to 2.2 so quiet or loud
        // outliers are not overcorrected.
        vo.gain = (rmsRef / bank.rms[g].coerceAtLeast(0.01f)).coerceIn(0.5f, 2.2f)
        vo.fade = 0f; vo.fadeDir = 1
    }

    override fun sample(v: VoiceIn): Float {
        val rpmMin = p.idleRpm * 0.6f
        val rpmClamped = maxOf(v.rpm, rpmMin)
        // Pitch scales linearly with rpm, and rpm is floored at 60% of idle; with idle 800, rpm
        // 300 is treated as 480, so f0 is 0.6 times the idle f0.
        val targetF0 = f0Idle * rpmClamped / p.idleRpm

        // Create initial voice if none active
        if (!cur.on) { load(cur, targetF0); cur.fade = 1f; cur.fadeDir = 0 }

        // Output samples left before the current grain ends.
        val toEnd = (cur.end - cur.pos) / cur.rate

        // A jump means the target is more than 20% below or 22% above the grain's recorded pitch.
        val jump = targetF0 < bank.f0[cur.grain] * 0.8f || targetF0 > bank.f0[cur.grain] * 1.22f
        sinceSwitch++

        // Switch to 'next' when the grain is nearly over, or on a pitch jump once the cooldown has passed
        if (!next.on && (toEnd < fadeLen * 1.2f ||
            jump && sinceSwitch > fadeLen * 2)) {
            // Current position in periods since the grain's mark
            val period = bank.sr / bank.f0[cur.grain]
            // Period count since the grain's mark; its fractional part is the phase inside the
            // current period.
            val offsetNow = (cur.pos - (bank.grainStart(cur.grain) + bank.mark[cur.grain])) / period

            // Start crossfade only near a period boundary
            val phase = (offsetNow).let { it - it.toInt() }
            // Waiting for a period boundary keeps the two grains roughly in phase. Below half a
            // fade length of grain left, the switch is forced.
            if (phase < 0.08f || toEnd < fadeLen * 0.5f) {
                load(next, targetF0)
                cur.fadeDir = -1
                sinceSwitch = 0f
            }
        }

        var out = 0f
        for (vo in arrayOf(cur, next)) {
            if (!vo.on) continue
            if (vo.fadeDir != 0) {
                // Fade moves by 1/fadeLen per sample, so a full crossfade takes fadeLen samples.
                vo.fade += vo.fadeDir / fadeLen
                if (vo.fade >= 1f) { vo.fade = 1f; vo.fadeDir = 0 }
                if (vo.fade <= 0f) { vo.fade = 0f; vo.fadeDir = 0; vo.on = false; continue }
            }
            // The sine curve gives a fade-in weight that starts fast and flattens near full level.
            val eq = kotlin.math.sin(vo.fade * Math.PI.toFloat() * 0.5f)
            // Smooth rate changes (pitch slide)
            val rel = ((vo.pos - bank.grainStart(vo.grain)) / bank.grainLen).coerceIn(0f, 1f)
            // The expected pitch at this point in the grain, found by linear interpolation from
            // the start pitch to the end pitch by position.
            val f0Blend = bank.f0[vo.grain] + (bank.f0end[vo.grain] - bank.f0[vo.grain]) * rel
            val targetVoiceRate = (targetF0 / f0Blend).coerceIn(0.5f, 1.9f) * bank.sr / sr
            // Moves 1% of the way toward the target rate each sample, so rpm changes slide the
            // pitch instead of stepping it.
            vo.rate += (targetVoiceRate - vo.rate) * 0.01f

            out += bank.read(vo.pos) * vo.gain * eq
            vo.pos += vo.rate
            // A voice that reaches its end stops at once, with no fade-out.
            if (vo.pos >= vo.end) vo.on = false
        }
        // Swapping keeps cur as the sounding voice and frees next for the following handover.
        if (!cur.on && next.on) { val t = cur; cur = next; next = t }

        var s = out
        s = toneLp2.process(toneLp.process(s))
        s = s * (0.5f + 0.8f * v.load) * 2.4f
        // Hard limiting applies only beyond ±0.9, so quieter signals pass unchanged.
        if (s > 0.9f || s < -0.9f) s = kotlin.math.tanh(s)

        var sum = s + pool.mix() * 1.3f

        if (p.turbo > 0f) {
            val b = (v.load * v.rel).coerceIn(0f, 1f)
            boost += (b - boost) * kBoost
            val wh = whistle.sine(boost * 5500f + 1500f, sr) * p.turbo * 0.05f
            // The whistle rises from 1500 Hz to 7000 Hz with boost, and the squared boost keeps it
            // nearly silent at low boost.
            sum += wh * boost * boost
            if (bovEnv > 0.001f) {
                sum += bovBp.process(noise()) * bovEnv * p.turbo * 0.9f
                bovEnv *= bovDecay
            }
        }

        if (p.hybrid > 0f) {
            // Whine pitch follows speed, e.g. 630 Hz at 50 km/h, and its level ramps in linearly
            // up to 20 km/h.
            val hybridHz = 80f + v.speedKmh * 11f
            val amp = p.hybrid * (0.3f + 0.7f * v.load) * minOf(1f, v.speedKmh / 20f)
            sum += (hybridOsc1.sine(hybridHz, sr) * 0.06f + hybridOsc2.sine(hybridHz * 2f, sr) * 0.025f) * amp
        }
        return sum
    }
}
