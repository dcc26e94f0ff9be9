package com.brarotra.revdash.audio

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Combustion engine: firing pulses scheduled from the profile's firing angles,
 * passed through two exhaust pipe combs and biquad resonances, plus optional
 * mechanical whirr, hybrid motor whine, turbo whistle and blow-off valve.
 */
class CombustionGen(sr: Float, p: EngineProfile) : Gen(sr, p) {

    // exhaust body resonances
    private val res = Array(p.resonances.size) { Biquad().apply { bandpass(sr, p.resonances[it].freq, p.resonances[it].q) } }
    private val bassLp = OnePoleLP().apply { set(sr, 140f) }
    private val toneLp = OnePoleLP()
    private val toneLp2 = OnePoleLP()
    private val intakeBp = Biquad()
    // High-passed noise for shift pops and overrun crackle.
    private val popHp = Biquad().apply { highpass(sr, 1200f, 0.7f) }
    // Two exhaust pipes as damped feedback combs, fed from a DC-blocked excitation.
    private var excX = 0f
    private var excY = 0f
    /**
     * The pipe buffers hold 20 ms, while pipe delays are clamped to 19 ms, so reads stay within
     * the buffer.
     */
    private val pipeA = DelayLine((sr * 0.020f).toInt())
    private val pipeB = DelayLine((sr * 0.020f).toInt())
    private val pipeLpA = OnePoleLP().apply { set(sr, 3200f) }
    private val pipeLpB = OnePoleLP().apply { set(sr, 2600f) }
    private val pipeDelayA: Int
    private val pipeDelayB: Int
    private val body = DelayLine((sr * 0.030f).toInt())
    private val bodyLp = OnePoleLP().apply { set(sr, 1800f) }
    private val bodyTap1: Int
    private val bodyTap2: Int
    private val bodyTap3: Int
    private val thump = Osc()
    private val mech1 = Osc()
    private val mech2 = Osc()
    private val hybridOsc1 = Osc()
    private val hybridOsc2 = Osc()
    private val whistle = Osc()

    // crank-angle scheduler (in crank degrees)
    private val cycleDeg = 720f
    private var nextIdx = 0
    private var untilNext = 0f          // crank degrees until the next firing
    private var pulsePos = 0f
    private var pulseLen = 1f
    private var pulseAmp = 0f
    private var pulseBank = 0
    private var pulseOn = false
    private var noiseEnv = 0f
    private var popEnv = 0f
    private var popAmp = 0f
    private var boost = 0f              // smoothed turbo boost level
    private var peakLoad = 0f           // decaying peak of the load
    private var bovArmed = true        // re-armed once the load comes back

    // decay factors (per sample)
    private val noiseDecay = decay(0.004f)
    private val popDecay = decay(0.011f)
    private val kBoost = 1f - decay(0.5f)  // boost lag

    // ── turbo BOV (blow-off valve) venting-whoosh bursts ────────────────
    private val bovBp = Biquad().apply { bandpass(sr, 2800f, 0.9f) }  // hiss resonance
    private var bovEnv = 0f
    private val bovDecay = decay(0.22f)               // ~220ms whoosh tail

    // per-cylinder character: fixed level bias + a slowly wandering drift each
    private val cylBias = FloatArray(max(p.cylinders, 1)) { 1f + noise() * 0.06f }
    private val cylDrift = FloatArray(max(p.cylinders, 1))

    // 70 Hz thump on shifts
    private val thumpDecay = decay(0.045f)
    private var thumpEnv = 0f

    init {
        val firstRes = p.resonances.firstOrNull()
        val firstFreq = firstRes?.freq ?: 150f
        val maxD = (sr * 0.019f).toInt()
        // Half a period of the first resonance: 150 Hz at 48 kHz gives 160 samples.
        pipeDelayA = (sr / firstFreq / 2f).toInt().coerceIn(8, maxD)
        // second pipe 17% longer
        pipeDelayB = (pipeDelayA * 1.17f).toInt().coerceIn(8, maxD)
        // early-reflection taps for the body
        bodyTap1 = (sr * 0.0087f).toInt(); bodyTap2 = (sr * 0.0171f).toInt(); bodyTap3 = (sr * 0.0233f).toInt()
    }

    override fun block(v: VoiceIn, n: Int) {
        val bright = p.brightness * (0.5f + v.load * 0.9f) * (0.75f + v.rel * 0.5f)
        toneLp.set(sr, bright)
        toneLp2.set(sr, bright * 1.4f)
        intakeBp.setBandpass(sr, 450f + v.rel * 900f, 1.8f)
        // Holds the highest recent load, letting it decay over time so a brief lift still counts
        // as coming off boost.
        peakLoad = max(v.load, peakLoad * blockDecay(0.5f, n))

        // ── turbo: one blow-off-valve burst on lift-off after boost, re-armed
        // once the load comes back.
        if (p.turbo > 0f) {
            // Fires only when lifting off after real load and boost.
            if (bovArmed && peakLoad > 0.6f && v.loadTarget < 0.15f && boost > 0.30f) {
                bovEnv = 1f                      // BOV whoosh
                bovArmed = false                 // one event per off-throttle window
            }
            if (v.loadTarget > 0.45f) bovArmed = true  // back on the load → next burst
        }

        // ── shift event: a high-band pop plus a 70 Hz thump.
        if (v.shift && p.shiftCrack > 0f && v.rel > 0.45f) {
            popEnv = 1f; popAmp = p.shiftCrack * 1.20f
            // restart the thump at phase zero
            thumpEnv = p.shiftCrack; thump.reset()
        }
    }

    override fun sample(v: VoiceIn): Float {
        // Advance the crank: one engine cycle is 720 degrees. Each firing gap
        // gets a little timing jitter, more at low revs.
        val cycleHz = max(v.rpm, 60f) / 120f
        untilNext -= cycleHz * cycleDeg / sr
        // This is a loop rather than a single check, so several firings due within one sample are
        // all handled.
        while (untilNext <= 0f) {
            // p.firing and p.cylGain need at least p.cylinders entries, and p.cylinders must be
            // positive for the modulo.
            val angle = p.firing[nextIdx]
            fire(v, cycleHz)
            nextIdx = (nextIdx + 1) % p.cylinders
            val nextAngle = p.firing[nextIdx]
            var delta = nextAngle - angle
            // Example: a firing at 540° followed by one at 0° gives -540 + 720 = 180°.
            if (delta <= 0f) delta += cycleDeg        // wrapped past 720
            // small constant floor plus extra jitter that shrinks as the revs rise
            val jitter = 0.004f + (1f - min(v.rel * 2f, 1f)) * 0.012f
            val jit = 1f + noise() * jitter
            untilNext += delta * jit
        }

        var s = 0f
        if (pulseOn) {
            val u = pulsePos / pulseLen
            // The pulse rises linearly over the first 12% of its length, then decays
            // exponentially, and ends at 1.6 × pulseLen.
            val env = if (u < 0.12f) u / 0.12f else exp(-(u - 0.12f) * 4.5f)
            s += pulseAmp * env * 0.85f
            pulsePos += 1f
            if (pulsePos >= pulseLen * 1.6f) pulseOn = false
        }

        // combustion rasp noise, shaped by the resonances below
        s += noise() * noiseEnv * p.rasp * (0.25f + v.load * 0.9f)
        noiseEnv *= noiseDecay

        // DC-block the excitation
        val x = s - excX + excY * 0.995f
        excX = s
        excY = x

        // The firing cylinder's bank drives its own pipe fully and the other at 0.35.
        val bank = pulseBank
        val inA = if (bank == 0) x else x * 0.35f
        val inB = if (bank == 1) x else x * 0.35f

        // Negative feedback through a low-pass in the loop, so the higher comb partials die out
        // faster.
        val cycA = inA - pipeLpA.process(pipeA.read(pipeDelayA)) * 0.42f
        val cycB = inB - pipeLpB.process(pipeB.read(pipeDelayB)) * 0.38f
        pipeA.write(cycA)
        pipeB.write(cycB)
        val pipeMix = (cycA + cycB) * 0.75f           // partial mix of the two pipes

        var sum = 0f
        for (i in res.indices) sum += res[i].process(pipeMix) * p.resonances[i].gain
        sum += bassLp.process(pipeMix) * p.bass * 2f

        // continuous intake rasp
        if (p.intake > 0f) sum += intakeBp.process(noise()) * p.intake * v.load * (0.2f + v.rel) * (0.5f + noiseEnv) * 0.6f

        // drive into soft clipping — the saturation IS the dirt
        val driven = toneLp2.process(toneLp.process(sum)) * (p.drive * (0.7f + v.load * 1.5f)) * 2.5f
        // tanh bounds the body input to ±1 however hard the drive pushes.
        val tamed = kotlin.math.tanh(driven)
        body.write(tamed)
        // The third reflection is subtracted, inverting its polarity.
        var out = tamed + bodyLp.process(body.read(bodyTap1) * 0.22f + body.read(bodyTap2) * 0.14f - body.read(bodyTap3) * 0.09f)

        // pop burst, high-passed at 1.2 kHz
        if (popEnv > 0.001f) {
            val pop = popHp.process(noise()) * popEnv * popAmp * 3f
            out += kotlin.math.tanh(pop) * 0.9f
            popEnv *= popDecay
        }

        // 70 Hz thump with a decaying envelope
        if (thumpEnv > 0.001f) {
            val thumpHz = 70f                            // thump frequency (Hz)
            val kick = thump.sine(thumpHz, sr)
            out += kick * thumpEnv * 0.7f
            thumpEnv *= thumpDecay
        }

        if (p.mech > 0f) {
            // Example: at 6000 rpm with mechOrder 2 the whirr sits at 200 Hz, plus a partial at
            // 1.5× that frequency.
            val freq = v.rpm / 60f * p.mechOrder
            val mAmp = v.rel * v.rel * p.mech * (0.5f + v.load * 0.5f)
            out += (mech1.sine(freq, sr) * 0.07f + mech2.sine(freq * 1.5f, sr) * 0.035f) * mAmp
        }

        if (p.hybrid > 0f) {
            // The whine rises 11 Hz per km/h from 80 Hz and fades in linearly up to 20 km/h.
            val f = 80f + v.speedKmh * 11f
            val hAmp = p.hybrid * (0.3f + v.load * 0.7f) * min(1f, v.speedKmh / 20f)
            out += (hybridOsc1.sine(f, sr) * 0.10f + hybridOsc2.sine(f * 2f, sr) * 0.04f) * hAmp
        }

        if (p.turbo > 0f) {
            val target = (v.load * v.rel).coerceIn(0f, 1f)
            boost += (target - boost) * kBoost
            // The whistle sweeps from 1.5 to 7 kHz, with its level growing with the square of
            // boost.
            out += whistle.sine(1500f + boost * 5500f, sr) * p.turbo * 0.10f * boost * boost
            // blow-off-valve venting-whoosh burst
            if (bovEnv > 0.001f) {
                out += bovBp.process(noise()) * bovEnv * p.turbo * 1.2f
                bovEnv *= bovDecay
            }
        }
        return out
    }

    private fun fire(v: VoiceIn, cycleHz: Float) {
        val aggr = min(v.rel * 2.5f, 1f)
        // per-firing amplitude variation, wider at low revs
        val drift = 0.06f + (1f - aggr) * 0.14f
        val wobble = 1f + noise() * drift
        // Each cylinder's drift decays by 10% per firing while picking up new noise, so it wanders
        // but stays near zero.
        cylDrift[nextIdx] = cylDrift[nextIdx] * 0.9f + noise() * 0.03f   // slow random walk
        var amp = p.cylGain[nextIdx] * cylBias[nextIdx] * (1f + cylDrift[nextIdx]) *
                (0.4f + v.load * 0.6f) * wobble
        // Even-numbered cylinders feed pipe A and odd-numbered ones feed pipe B.
        pulseBank = nextIdx % 2
        if (v.overrun) amp *= 0.55f     // quieter pulses on overrun
        pulseAmp = amp
        // samples between two firings
        val pulseSpacing = sr / (cycleHz * p.cylinders)
        // The floor of 2 keeps pulseLen above zero for the division in sample().
        pulseLen = (p.pulseMs * 0.001f * sr).coerceAtMost(pulseSpacing * 0.6f).coerceAtLeast(2f)
        pulsePos = 0f; pulseOn = true
        noiseEnv = max(noiseEnv, amp)
        if (v.overrun && v.rel > 0.35f && p.crackle > 0f && chance(p.crackle * 0.08f)) {
            popEnv = 1f; popAmp = 0.4f + (0.5f + noise() * 0.5f) * 0.6f
        }
    }
}
