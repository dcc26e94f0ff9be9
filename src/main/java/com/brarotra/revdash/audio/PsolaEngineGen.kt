/*
 * Synthesizes an engine voice by overlapping short Hann-windowed grains from an ENGINE sample
 * bank, with the target pitch scaled linearly with rpm from the bank's lowest grain f0 at idle.
 * block updates per-block state that sample then reads for each output sample: tone filter
 * cutoffs, decaying peak load, and triggers for blow-off, shift crack and overrun pops. sample
 * starts a new grain in one of four slots every synthesis period P and sums the active slots. It
 * then lowpasses, load-scales and soft-clips that sum, and adds pops, thump, turbo whistle,
 * blow-off and hybrid whine on top.
 */
package com.brarotra.revdash.audio

import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tanh

class PsolaEngineGen(sr: Float, p: EngineProfile, private val bank: SampleBank) : Gen(sr, p) {

    /**
     * One grain slot: pos is a fractional bank read position, rate the bank step per output
     * sample, and t and len the elapsed and total window length in output samples.
     */
    private class Win { var pos = 0f; var rate = 1f; var t = 0f; var len = 0f; var gain = 1f; var on = false }

    private val rnd = Random(3L)
    /**
     * A new grain takes a free slot, or else the slot with the least time left (smallest len - t).
     */
    private val wins = Array(4) { Win() }
    private var untilNext = 0f
    /**
     * -1 forces a grain pick at the first onset.
     */
    private var curGrain = -1
    private var periodsOnGrain = 0

    private val toneLp = OnePoleLP(); private val toneLp2 = OnePoleLP()

    private val popHp = Biquad().apply { highpass(sr, 1500f, 0.7f) }
    private val popDecay = decay(0.012f)
    private var popEnv = 0f; private var popAmp = 0f
    private val thumpOsc = Osc(); private val thumpDecay = decay(0.05f); private var thumpEnv = 0f

    private var bovEnv = 0f; private var bovArmed = true
    private val bovBp = Biquad().apply { bandpass(sr, 2800f, 0.9f) }
    private val bovDecay = decay(0.22f)

    private var boost = 0f; private val kBoost = 1f - decay(0.5f); private val whistle = Osc()
    private var peakLoad = 0f

    private val hyb1 = Osc(); private val hyb2 = Osc()

    // the lowest grain pitch in the bank plays at idle rpm
    private val f0Idle = bank.f0min
    /**
     * Average bank RMS, floored at 0.02, is the loudness that each grain's gain normalizes toward.
     */
    private val rmsRef = bank.rms.average().toFloat().coerceAtLeast(0.02f)

    override fun block(v: VoiceIn, n: Int) {
        val cutoff = p.brightness * (0.45f + 0.9f * v.load) * (0.7f + 0.5f * v.rel)
        toneLp.set(sr, cutoff); toneLp2.set(sr, cutoff * 1.5f)
        // peakLoad follows load up at once and decays between blocks, so blow-off can see a recent
        // high load after the throttle lifts.
        peakLoad = max(v.load, peakLoad * blockDecay(0.5f, n))
        if (p.turbo > 0f) {
            // Blow-off fires once per lift-off and re-arms only after the load target climbs above
            // 0.45 again.
            if (bovArmed && peakLoad > 0.6f && v.loadTarget < 0.15f && boost > 0.3f) {
                bovEnv = 1f; bovArmed = false
            }
            if (v.loadTarget > 0.45f) bovArmed = true
        }
        if (v.shift && p.shiftCrack > 0f && v.rel > 0.45f) {
            popEnv = 1f; popAmp = 1.1f * p.shiftCrack; thumpEnv = p.shiftCrack; thumpOsc.reset()
        }
        if (v.overrun && v.rel > 0.35f && p.crackle > 0f && chance(0.12f * p.crackle)) {
            popEnv = 1f; popAmp = 0.4f + 0.5f * (0.5f + 0.5f * noise())
        }
    }

    override fun sample(v: VoiceIn): Float {
        // Flooring rpm at 60% of idle keeps targetF0 and P bounded; e.g. idle 800, f0Idle 40 Hz,
        // rpm 1600 gives targetF0 80 Hz and, at sr 48000, P = 600 samples.
        val rpm = max(v.rpm, p.idleRpm * 0.6f)
        val targetF0 = f0Idle * rpm / p.idleRpm
        val P = sr / targetF0
        untilNext -= 1f
        if (untilNext <= 0f) {
            untilNext += P
            // Re-pick when no grain is chosen, after 4 to 8 periods on one grain, or when its f0
            // drifts outside 0.78 to 1.28 times the target.
            if (curGrain < 0 || periodsOnGrain >= 4 + rnd.nextInt(5) || bank.f0[curGrain] < 0.78f * targetF0 || bank.f0[curGrain] > 1.28f * targetF0) {
                curGrain = bank.pickGrain(targetF0, rnd, 4); periodsOnGrain = 0
            }
            periodsOnGrain++
            val gf = bank.f0[curGrain]
            val rate = (targetF0 / gf).coerceIn(0.55f, 1.8f)
            val period = bank.sr / gf
            val gs = bank.grainStart(curGrain) + bank.mark[curGrain]
            // A 2P window at this rate reads exactly two grain periods of bank audio, so the
            // jitter is limited to whole periods that leave about 2.2 periods before the grain
            // ends.
            val jRange = ((bank.grainLen - bank.mark[curGrain]) / period - 2.2f).toInt().coerceAtLeast(0)
            val jit = if (jRange > 0) rnd.nextInt(jRange + 1) else 0
            val w = wins.firstOrNull { !it.on } ?: wins.minByOrNull { it.len - it.t }!!
            // Onsets every P with windows of 2P give two overlapping grains at a time.
            w.on = true; w.pos = gs + jit * period; w.rate = rate * bank.sr / sr; w.len = 2f * P; w.t = 0f
            // Gain is clamped to 0.5 to 2.5 so quiet or loud grains are only partly levelled.
            w.gain = (rmsRef / bank.rms[curGrain].coerceAtLeast(0.01f)).coerceIn(0.5f, 2.5f)
        }
        var eng = 0f
        for (w in wins) {
            if (!w.on) continue
            val ph = 2f * PI.toFloat() * w.t / w.len
            val hann = 0.5f - 0.5f * cos(ph)
            eng += bank.read(w.pos) * hann * w.gain
            w.pos += w.rate; w.t += 1f
            if (w.t >= w.len) w.on = false
        }
        eng = toneLp2.process(toneLp.process(eng)) * (0.55f + 0.75f * v.load) * 2.2f * p.drive
        // tanh soft-clips the load-driven engine sum.
        eng = tanh(eng * 0.9f)

        var out = eng
        if (popEnv > 0.001f) { out += tanh(popHp.process(noise()) * popEnv * popAmp * 3f) * 0.8f; popEnv *= popDecay }
        if (thumpEnv > 0.001f) { out += thumpOsc.sine(70f, sr) * thumpEnv * 0.6f; thumpEnv *= thumpDecay }

        if (p.turbo > 0f) {
            val target = (v.load * v.rel).coerceIn(0f, 1f)
            // One-pole smoothing of boost toward load times rel.
            boost += (target - boost) * kBoost
            // Whistle sweeps 1500 to 7000 Hz with boost, and its level rises with boost squared.
            out += whistle.sine(1500f + 5500f * boost, sr) * p.turbo * 0.08f * boost * boost
            if (bovEnv > 0.001f) { out += bovBp.process(noise()) * bovEnv * p.turbo * 1.1f; bovEnv *= bovDecay }
        }
        if (p.hybrid > 0f) {
            // Hybrid whine rises 11 Hz per km/h from 80 Hz and fades in linearly up to 20 km/h.
            val hf = 80f + v.speedKmh * 11f
            val hLvl = p.hybrid * (0.3f + 0.7f * v.load) * min(1f, v.speedKmh / 20f)
            out += (hyb1.sine(hf, sr) * 0.08f + hyb2.sine(hf * 2f, sr) * 0.03f) * hLvl
        }
        return out
    }
}
