package com.brarotra.revdash.audio

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.tanh

class EngineVoice(sampleRate: Int) {
    private val sr = sampleRate.toFloat()
    /** Selected engine profile; the voice crossfades to it. */
    @Volatile var profile: EngineProfile = EngineProfiles.default
    // Inputs, written from other threads and read by the audio thread.
    @Volatile var rpmTarget = 800f
    @Volatile var loadTarget = 0f          // 0..1 load
    @Volatile var overrun = false          // coasting / engine braking
    @Volatile var shiftCount = 0           // bumped on each gear change
    @Volatile var speedKmh = 0f            // current road speed
    @Volatile var volume = 0.8f

    // Audio-thread state: the profile/generator currently sounding, faded out
    // before a swap and faded back in afterwards.
    private var active: EngineProfile? = null
    private var gen: Gen? = null
    private var swapGain = 0f
    private var bankVersion = -1
    private val st = VoiceIn()
    private var lastShift = 0
    @Volatile var curRpm = 800f
        private set
    @Volatile var curLoad = 0f
        private set

    // Cylinder firing rate (Hz) of the active (else selected) profile;
    // 0 cylinders count as 2.
    val firingHz: Float get() {
        val p = active ?: profile
        // Each cylinder fires once per two revolutions, hence rpm·cyl/120. For example, 3000 rpm
        // with 4 cylinders gives 100 Hz.
        val cyl = if (p.cylinders > 0) p.cylinders else 2
        return curRpm * cyl / 120f
    }
    // True when the active (else selected) profile is a plain combustion engine.
    val combustion get() = (active ?: profile).kind == Kind.COMBUSTION

    // Spectrum: 24 log-spaced bandpasses 60 Hz – 7 kHz over the output, RMS per
    // block, exposed as `spectrum` (0..1 per band).
    private val bands = Array(SPECTRUM_BANDS) { i ->
        Biquad().apply { bandpass(sampleRate.toFloat(), 60f * Math.pow(7000.0 / 60.0, i / (SPECTRUM_BANDS - 1.0)).toFloat(), 3f) }
    }
    private val bandAcc = FloatArray(SPECTRUM_BANDS)
    private val bandLevel = FloatArray(SPECTRUM_BANDS)
    @Volatile var spectrum: FloatArray = FloatArray(SPECTRUM_BANDS); private set
    // Per-sample smoothing coefficients for RPM (~25 ms) and load (~40 ms).
    private val kRpm = 1f - kotlin.math.exp(-1f / (sampleRate * 0.025f))
    private val kLoad = 1f - kotlin.math.exp(-1f / (sampleRate * 0.04f))

    /** Render [out.size] mono samples and update the spectrum and current RPM/load. */
    fun render(out: FloatArray) {
        // Sample-backed profiles rebuild when the bank version changes.
        val want = profile
        val ver = SampleBanks.version
        val isSampled = want.bank != null || want.kind == Kind.SHIP
        val banksChanged = isSampled && ver != bankVersion

        // Rebuild the generator on a profile/bank change once the old one has faded out.
        val a = active
        // && binds tighter than ||, so the first profile is built at once. A later profile or bank
        // change waits until swapGain has faded to 0.001 or below.
        if (a == null || ((want !== a) || banksChanged) && swapGain <= 0.001f) {
            active = want
            gen = Gen.create(sr, want)
            bankVersion = ver
        }
        val cur = active!!; val g = gen!!
        // Recomputed after a rebuild, so it is false right after a swap and the fade-in starts.
        val fadingOut = want !== cur || (isSampled && ver != bankVersion)
        val sc = shiftCount
        val shifted = sc != lastShift
        lastShift = sc

        st.loadTarget = loadTarget; st.overrun = overrun; st.shift = shifted
        st.speedKmh = speedKmh

        // Set before g.block() so the block setup sees the current rev position. max() keeps a
        // zero redline from dividing by zero here.
        st.rel = (st.rpm / max(cur.redline, 1f)).coerceIn(0f, 1f)
        g.block(st, out.size)   // engine wave source's once-per-block setup

        val vol = volume * cur.level
        // Crossfade ramp: fade out over ~40 ms while switching, fade in over ~80 ms.
        val fadeTau = if (fadingOut) 0.040f else 0.080f
        val fadeStep = 1f / (sr * fadeTau)
        // Targets are read once so a write from another thread mid-block cannot split the block.
        val rpmT = rpmTarget; val loadT = loadTarget   // block mode: hoist targets
        for (i in out.indices) {
            // At 48 kHz kRpm = 1-exp(-1/1200) ≈ 0.00083 per sample.
            st.rpm += (rpmT - st.rpm) * kRpm
            st.load += (loadT - st.load) * kLoad
            st.rel = (st.rpm / cur.redline).coerceIn(0f, 1f)

            swapGain = if (fadingOut) (swapGain - fadeStep).coerceAtLeast(0f)
            else (swapGain + fadeStep).coerceAtMost(1f)

            // Source sample through a DC blocker.
            val raw = g.sample(st)
            // DC blocker y = x - x1 + 0.995·y1. Its corner is about 38 Hz at 48 kHz.
            var s = raw - dcX + 0.995f * dcY; dcX = raw; dcY = s

            // Shape by load, rev position, volume and crossfade gain.
            val loadAmt = 0.5f + 0.5f * st.load
            val revGain = 0.75f + 0.25f * st.rel
            s *= loadAmt * vol * revGain * swapGain

            // Soft clip, so the output magnitude stays below 0.92.
            val o = tanh(s * 1.3f) * 0.92f
            out[i] = o

            // Spectrum bandpass bank accumulates the block; RMS'd in dB below.
            for (k in 0 until SPECTRUM_BANDS) { val e = bands[k].process(o); bandAcc[k] += e * e }
        }
        // Block RMS → dB → 0..1, with a peak-hold release so bands fall smoothly.
        val sp = FloatArray(SPECTRUM_BANDS)
        for (k in 0 until SPECTRUM_BANDS) {
            val rms = kotlin.math.sqrt(bandAcc[k] / out.size)
            bandAcc[k] = 0f
            val db = 20f * log10(rms + 1e-6f)
            // Maps -54 dB to 0 and -6 dB to 1.
            var v = ((db + 54f) / 48f).coerceIn(0f, 1f)
            // The negated compare also sends NaN to the decay path. The decay is ×0.85 per block.
            if (!(v > bandLevel[k])) v = bandLevel[k] * 0.85f   // slower decay than attack
            bandLevel[k] = v
            sp[k] = v
        }
        // A fresh array is published each block, so readers on other threads never see one
        // half-written.
        spectrum = sp
        curRpm = st.rpm; curLoad = st.load
    }

    private var dcX = 0f; private var dcY = 0f

    companion object { const val SPECTRUM_BANDS = 24 }
}
