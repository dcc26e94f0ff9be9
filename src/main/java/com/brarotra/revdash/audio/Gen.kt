/*
 * Gen is the base for every sound generator: the host calls block once per audio block for
 * per-block control work, then sample once per output sample. Gen also supplies a seeded random
 * source and decay helpers to its subclasses. The companion's create picks the concrete generator
 * from the profile's kind and whether the needed sample banks exist, and falls back to a
 * synthesized generator when they do not.
 */
package com.brarotra.revdash.audio

import java.util.Random

abstract class Gen(protected val sr: Float, protected val p: EngineProfile) {
    open fun block(v: VoiceIn, n: Int) {}
    abstract fun sample(v: VoiceIn): Float

    /**
     * The fixed seed makes each new generator produce the same noise and chance sequence.
     */
    private val rnd = Random(11L)
    protected fun noise() = rnd.nextFloat() * 2f - 1f
    protected fun chance(x: Float) = rnd.nextFloat() < x
    /**
     * Per-sample multiplier that falls to 1/e after sr*seconds samples; at sr 48000 and 0.5 s that
     * is 24000 samples.
     */
    protected fun decay(seconds: Float) = kotlin.math.exp(-1f / (sr * seconds))
    /**
     * Equals decay(seconds) raised to the power n, so a value updated once per n-sample block
     * fades at the same rate as a per-sample one.
     */
    protected fun blockDecay(seconds: Float, n: Int) = kotlin.math.exp(-n / (sr * seconds))
    /** A clip index of [tag] from [b] (any tag when -1), avoiding [last]; see SampleBank.pick. */
    protected fun pick(b: SampleBank, rnd: Random, tag: Int = -1, last: Int = -1) = b.pick(rnd, tag, last)

    companion object {
        fun create(sr: Float, p: EngineProfile): Gen {
            // A profile with no bank name gets a null bank, which sends its kind to the
            // synthesized branch below.
            val bank = p.bank?.let { SampleBanks.get(it) }
            return when (p.kind) {
                Kind.COMBUSTION, Kind.MOUTH -> when {
                    // Within combustion and mouth profiles, the bank's own kind chooses between
                    // the loop player and the grain player.
                    bank != null && bank.kind == SampleBank.LOOPS -> LoopEngineGen(sr, p, bank, SampleBanks.get("pops"))
                    bank != null -> GrainEngineGen(sr, p, bank, SampleBanks.get("pops"))
                    else -> createSynth(sr, p)
                }
                Kind.CAT -> if (bank != null) CatSampleGen(sr, p, bank, SampleBanks.get("purr")) else CatGen(sr, p)
                Kind.FART -> if (bank != null) FartSampleGen(sr, p, bank) else FartGen(sr, p)
                Kind.BURP -> if (bank != null) BurpSampleGen(sr, p, bank) else BurpGen(sr, p)
                Kind.BABBLE -> if (bank != null) BabbleSampleGen(sr, p, bank) else BabbleGen(sr, p)
                // The ship branch ignores the profile's bank and checks only whether a bank named
                // "waves" is registered.
                Kind.SHIP -> if (SampleBanks.has("waves"))
                    ShipSampleGen(sr, p, SampleBanks.get("waves"), SampleBanks.get("flap"), SampleBanks.get("creak"),
                        SampleBanks.get("horn"), SampleBanks.get("gull"))
                else ShipGen(sr, p)
                else -> createSynth(sr, p)
            }
        }

        // Used both for kinds with no sample option and for sampled kinds whose bank is missing.
        private fun createSynth(sr: Float, p: EngineProfile): Gen = when (p.kind) {
            Kind.COMBUSTION -> CombustionGen(sr, p)
            // The mouth profile has no cylinders to fire, so its stand-in is the frog's mouth motor.
            Kind.MOUTH, Kind.FROG -> FrogGen(sr, p)
            Kind.CAT -> CatGen(sr, p)
            Kind.FART -> FartGen(sr, p)
            Kind.BURP -> BurpGen(sr, p)
            Kind.BABBLE -> BabbleGen(sr, p)
            Kind.SHIP -> ShipGen(sr, p)
            Kind.EV_GT -> EvGtGen(sr, p)
            Kind.FORMULA_E -> FormulaEGen(sr, p)
            Kind.VVVF -> VvvfGen(sr, p)
            Kind.WARP -> WarpGen(sr, p)
            Kind.JET -> JetGen(sr, p)
            Kind.UFO -> UfoGen(sr, p)
            Kind.SYNTH80 -> Synth80Gen(sr, p)
        }
    }
}
