/*
 * Synthesizes a jet-style voice as a sum of five layers: sine tones, a filtered saw buzz, a
 * lowpassed noise roar, low rumble and afterburner noise bursts. block runs once per block and
 * updates the shared state (roar cutoff, afterburner envelope, flicker gain). sample then reads
 * that state for every output sample. Pitch, roar level and rumble all follow v.rel, while v.load
 * drives the roar level and switches the afterburner on.
 */
package com.brarotra.revdash.audio

/** Turbine whine + combustion roar; clean spool glide, then dirty afterburner crackles as load rises. */
class JetGen(sr: Float, p: EngineProfile) : Gen(sr, p) {
    private val fundamentalOsc = Osc(); private val overtoneOsc = Osc(); private val subOsc = Osc(); private val buzz = Osc()
    private val roarLp = Biquad()
    private val rumbleLp = Biquad().apply { lowpass(sr, 110f, 0.7f) }   // ブッポッポの低い鼓動
    private val abLp = Biquad().apply { lowpass(sr, 300f, 0.7f) }        // アフターバーナーのバリバリ (低域重視)
    private val buzzLp = Biquad().apply { lowpass(sr, 900f, 0.7f) }
    private var abEnv = 0f; private var flickCount = 0; private var flick = 1f

    override fun block(v: VoiceIn, n: Int) {
        // Cutoff grows with the square of rel, giving 250 Hz at rel 0, 950 Hz at rel 0.5 and 3050
        // Hz at rel 1.
        roarLp.lowpass(sr, 250f + 2800f * v.rel * v.rel, 0.7f)
        val targetEnv = if (v.load > 0.72f) 1f else 0f
        // The envelope eases toward its target with 0.25 passed to blockDecay when rising and 0.5
        // when falling, so attack and release differ.
        abEnv += (targetEnv - abEnv) * (1f - blockDecay(if (targetEnv > abEnv) 0.25f else 0.5f, n))
        flickCount += 1
        // A new flicker gain is drawn every fourth block; a noise value of -1..1 maps to 0.7..1.3.
        if (flickCount >= 4) { flickCount = 0; flick = 0.7f + 0.6f * (0.5f * noise() + 0.5f) }
    }

    override fun sample(v: VoiceIn): Float {
        // Whine pitch is linear in rel: 700 Hz at rel 0, 3500 Hz at 0.5, 6300 Hz at 1.
        val f = 700f + 5600f * v.rel
        // 構造共鳴が無い分、倍音 (1.618) + サブオクターブを足して「薄さ」を補う
        val tone = (fundamentalOsc.sine(f, sr) * 0.12f + overtoneOsc.sine(1.618f * f, sr) * 0.05f + subOsc.sine(f * 0.5f, sr) * 0.04f) * (0.5f + 0.5f * v.rel)
        val whine = buzzLp.process(buzz.saw(120f + 600f * v.rel, sr)) * 0.08f
        val roar = roarLp.process(noise()) * (0.25f + 0.9f * v.rel * v.rel) * (0.4f + 0.6f * v.load)
        val rumble = rumbleLp.process(noise()) * 1.6f * v.rel
        // afterburner bursts, gated by abEnv and randomly flickered
        val ab = abLp.process(noise()) * abEnv * flick * 2.2f
        return (tone + whine + roar + rumble + ab) * 1.2f
    }
}
