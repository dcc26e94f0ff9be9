package com.brarotra.revdash.audio

import java.util.Random
import kotlin.math.*

/**
 * Crossfades between recorded engine loops ordered by base pitch, resampling each toward the
 * current rpm with per-slice level normalization; adds turbo whistle, blow-off, hybrid whine
 * and pop shots on shifts and overrun.
 */
class LoopEngineGen(
    sr: Float,
    p: EngineProfile,
    private val bank: SampleBank,
    private val pops: SampleBank?,
) : Gen(sr, p) {

    private val slices = bank.count
    // staggered start positions so the slices don't play in phase
    private val slicePos = FloatArray(slices) { bank.start[it] + bank.len[it] * 0.37f * it % bank.len[it] }
    private val sliceGain = FloatArray(slices)
    private val sliceTarget = FloatArray(slices)
    // Scales each slice toward an RMS of 0.2: rms 0.05 gives 4. The 0.01 floor and the 0.3..10
    // clamp keep near-silent slices from being boosted without limit.
    private val sliceNorm = FloatArray(slices) { (0.2f / bank.rms[it].coerceAtLeast(0.01f)).coerceIn(0.3f, 10f) }
    private val sliceLog = FloatArray(slices) { ln(bank.f0[it]) }
    private val gainK = 1f - decay(0.012f)
    private var f0Smoothed = 0f
    private val f0K = 1f - decay(0.02f)
    private var peakLoad = 0f

    private val toneLp = OnePoleLP(); private val toneLp2 = OnePoleLP()
    private var cutoff = 2000f; private var level = 1f
    private val pool = ShotPool(4)
    private val whistle = Osc()
    private var boost = 0f; private val boostK = 1f - decay(0.5f)
    private val boostBp = Biquad().apply { bandpass(sr, 2800f, 0.9f) }
    private val bovDecay = decay(0.22f)
    private var bovEnv = 0f; private var boostArmed = true
    private var popCd = 0f
    private val hyb1 = Osc(); private val hyb2 = Osc()
    private val rnd = Random(5)

    override fun block(v: VoiceIn, n: Int) {
        cutoff = p.brightness * (1.05f + 0.25f * v.load) * (0.92f + 0.12f * v.rel)
        toneLp.set(sr, cutoff)
        toneLp2.set(sr, cutoff * 2.2f)
        level = (0.5f + 0.8f * v.load) * 2.2f
        popCd -= n / sr
        // Holds the highest recent load and lets it fall with the 0.5 constant, so a blow-off can
        // still fire just after the throttle lifts.
        peakLoad = maxOf(v.load, peakLoad * blockDecay(0.5f, n))

        // BOV trigger: release after deep-ish load at decent boost
        if (p.turbo > 0f) {
            // Fires once per boost cycle; it is rearmed only after the load target climbs back above
            // 0.45.
            if (boostArmed && peakLoad > 0.6f && v.loadTarget < 0.15f && boost > 0.3f) { bovEnv = 1f; boostArmed = false }
            if (v.loadTarget > 0.45f) boostArmed = true
        }
        // pops: a crack on upshift, random crackle on overrun
        if (pops != null && pops.count > 0) {
            if (v.shift && p.shiftCrack > 0f && v.rel > 0.45f) {
                pool.free().play(pops, pops.pick(rnd, 0), rnd.nextFloat() * 0.06f + 0.97f, p.shiftCrack * 0.6f, sr, 1.5f)
                // This cooldown stops an overrun crackle from landing right on top of the shift
                // crack.
                popCd = 0.3f
            }
            if (v.overrun && v.rel > 0.3f && p.crackle > 0f && popCd <= 0f) {
                if (chance(p.crackle * 0.04f * (v.rel + 0.5f))) {
                    val rapid = chance(0.3f)
                    pool.free().play(pops, pops.pick(rnd, if (rapid) 2 else 0), rnd.nextFloat() * 0.1f + 0.95f, (0.3f + 0.3f * v.rel) * p.crackle, sr, 1.5f)
                    // Rapid pops use pick variant 2 and a longer 0.7 s cooldown; single pops wait
                    // 0.1 to 0.35 s.
                    popCd = if (rapid) 0.7f else 0.1f + 0.25f * rnd.nextFloat()
                }
            }
        }
    }

    override fun sample(v: VoiceIn): Float {
        // smooth f0 toward the tachometer pitch, then crossfade two neighbouring slices in log-f0
        val targetF0 = bank.f0idle * max(v.rpm, p.idleRpm * 0.6f) / p.idleRpm
        // The first sample jumps straight to the target, so it never glides up from 0, whose log
        // is undefined.
        f0Smoothed += (targetF0 - f0Smoothed) * (if (f0Smoothed == 0f) 1f else f0K)
        val lf = ln(f0Smoothed)
        // slices are expected in ascending base f0, so a linear scan finds the upper neighbour
        var hi = 0
        while (hi < slices - 1 && sliceLog[hi] < lf) hi++
        val lo = maxOf(0, hi - 1)
        for (i in 0 until slices) sliceTarget[i] = 0f
        // Below the lowest slice or above the highest, a single slice plays at full gain.
        if (hi == 0 || sliceLog[hi] <= lf) sliceTarget[hi] = 1f
        else {
            val t = ((lf - sliceLog[lo]) / (sliceLog[hi] - sliceLog[lo])).coerceIn(0f, 1f)
            // Equal-power crossfade: cos²+sin² = 1, so t = 0.5 gives both slices 0.707.
            val angle = t * 1.5707964f; sliceTarget[lo] = cos(angle); sliceTarget[hi] = sin(angle)
        }
        var s = 0f
        for (i in 0 until slices) {
            sliceGain[i] += (sliceTarget[i] - sliceGain[i]) * gainK
            val start = bank.start[i]; val end = start + bank.len[i] - 1
            // playback ratio limited to 0.4..2.5
            val ratio = (f0Smoothed / bank.f0[i]).coerceIn(0.4f, 2.5f)
            // A quiet slice skips the read, but its position still advances, so it rejoins in
            // step.
            if (sliceGain[i] > 0.0005f) s += bank.read(slicePos[i]) * sliceNorm[i] * sliceGain[i]
            slicePos[i] += ratio * bank.sr / sr
            if (slicePos[i] >= end) slicePos[i] -= end - start   // wrap within the slice
        }

        s = toneLp2.process(toneLp.process(s)) * level
        val soft = if (s > 0.9f || s < -0.9f) tanh(s) else s
        var out = soft + pool.mix() * 1.4f
        if (p.turbo > 0f) {
            val boostTarget = (v.load * v.rel).coerceIn(0f, 1f)
            boost += (boostTarget - boost) * boostK
            // Turbo whistle sweeps 1500 to 7000 Hz, and its level follows boost squared.
            out += whistle.sine(1500f + 5500f * boost, sr) * p.turbo * 0.05f * boost * boost
            if (bovEnv > 1e-3f) {
                out += boostBp.process(noise()) * bovEnv * p.turbo * 0.9f
                bovEnv *= bovDecay
            }
        }
        if (p.hybrid > 0f) {   // electric drive whine
            // Drive whine starts at 80 Hz and adds 11 Hz per km/h, reaching full level at 20 km/h.
            val hf = 80f + 11f * v.speedKmh
            out += (hyb1.sine(hf, sr) * 0.06f + hyb2.sine(hf * 2f, sr) * 0.025f) * (p.hybrid * (0.3f + 0.7f * v.load) * min(1f, v.speedKmh / 20f))
        }
        return out
    }
}
