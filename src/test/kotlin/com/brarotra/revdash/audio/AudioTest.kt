package com.brarotra.revdash.audio

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioTest {

    @Test
    fun everyProfilePlaysThroughTheVoice() {
        for (p in EngineProfiles.all) {
            val voice = EngineVoice(48000).also { it.profile = p }
            val block = FloatArray(256)
            var energy = 0.0
            // One second of driving: rpm, load and speed ramp up, with a shift half way.
            for (b in 0 until 48000 / 256) {
                val x = b / (48000f / 256)
                voice.rpmTarget = p.idleRpm + (p.redline - p.idleRpm) * 0.9f * x
                voice.loadTarget = x; voice.speedKmh = 80f * x
                if (b == 90) voice.shiftCount++
                voice.render(block)
                for (s in block) { assertTrue("${p.id} finite", s.isFinite()); energy += s * s }
            }
            assertTrue("${p.id} is heard", sqrt(energy / 48000) > 0.01)
        }
    }

    /** The level of [hz] in x[from until from + len], by Goertzel's recurrence. */
    private fun level(x: FloatArray, from: Int, len: Int, hz: Float): Float {
        var s1 = 0f; var s2 = 0f; val k = 2f * cos(TAU * hz / 48000f)
        for (i in from until from + len) { val s0 = x[i] + k * s1 - s2; s2 = s1; s1 = s0 }
        return sqrt(s1 * s1 + s2 * s2 - k * s1 * s2) / len
    }

    @Test
    fun frogCroakGoesOnUnderItsDingsAndBarks() {
        val p = EngineProfiles.all.first { it.kind == Kind.FROG }
        // The croak's 180 Hz (105 + 150·rel) in 50 ms windows over 3 s of held load at rel 0.5.
        fun croak(overrun: Boolean): List<Float> {
            val g = Gen.create(48000f, p)
            val v = VoiceIn().apply { load = 0.8f; rel = 0.5f; speedKmh = 30f; this.overrun = overrun }
            val out = FloatArray(256 * 560)
            for (b in out.indices step 256) { g.block(v, 256); for (i in b until b + 256) out[i] = g.sample(v) }
            return (0 until 55).map { level(out, it * 2400, 2400, 180f) }
        }
        // It sings from 0.9 s: the croak holds its level through the dings and their rests.
        val sung = croak(false).subList(18, 55)
        assertTrue(sung.min() > sung.max() / 2)
        // On overrun it barks from 0.6 s to about 1.4 s, with the croak gated to 0.15 of idle.
        val barked = croak(true)
        val idle = barked.subList(0, 11).average()
        assertTrue(barked.subList(12, 28).all { it > idle / 20 })
    }

    private fun gain(f: Biquad, hz: Float): Float {
        var e = 0f
        for (i in 0 until 9600) { val y = f.process(sin(TAU * hz * i / 48000f)); if (i >= 4800) e += y * y }
        return sqrt(e / 2400f)   // a unit sine has an rms of 1/√2
    }

    @Test
    fun filtersPassAndCutByTone() {
        assertEquals(1f, gain(Biquad().apply { lowpass(48000f, 1000f, 0.707f) }, 100f), 0.05f)
        assertTrue(gain(Biquad().apply { lowpass(48000f, 1000f, 0.707f) }, 8000f) < 0.05f)
        assertTrue(gain(Biquad().apply { highpass(48000f, 1000f, 0.707f) }, 100f) < 0.05f)
        assertEquals(1f, gain(Biquad().apply { highpass(48000f, 1000f, 0.707f) }, 8000f), 0.05f)
    }

    private fun bytes(write: DataOutputStream.() -> Unit) =
        ByteArrayOutputStream().also { DataOutputStream(it).use(write) }.toByteArray()

    // An EVENTS bank of two 400-sample clips of a 440 Hz tone, tagged 0 (chatter) and 2 (laugh).
    private val bank = bytes {
        writeBytes("RVDS"); writeInt(SampleBank.EVENTS); writeInt(16000)
        writeInt(2); writeInt(0); writeInt(400); writeInt(0); writeInt(400); writeInt(400); writeInt(2)
        writeInt(800); for (i in 0 until 800) writeShort((sin(TAU * 440f * i / 16000f) * 16000f).toInt())
    }

    @Test
    fun loadsABankAndAClip() {
        val b = SampleBank.load("t", bank.inputStream())
        assertEquals(2, b.count); assertEquals(16000, b.sr); assertEquals(2, b.tag[1]); assertEquals(400, b.start[1])
        assertEquals((b.pcm[1] + b.pcm[2]) / 65536f, b.read(1.5f), 1e-6f)
        assertThrows(IllegalArgumentException::class.java) { SampleBank.load("t", "RVDI".toByteArray().inputStream()) }

        // A stereo clip at half the output rate is interpolated frame by frame, left and right apart.
        val clip = IntroClip.load(bytes {
            writeBytes("RVDI"); writeInt(24000); writeInt(2); writeInt(4)
            for (v in intArrayOf(1000, -1000, 2000, -2000, 3000, -3000, 4000, -4000)) writeShort(v)
        }.inputStream())
        assertEquals(4, clip.frames)
        val out = FloatArray(4)
        ClipPlayer(48000f).apply { play(clip); mix(out, 2) }
        assertEquals(listOf(1000, -1000, 1500, -1500).map { it / 32768f }, out.toList())
    }

    @Test
    fun createPlaysTheBankOnceItIsLoaded() {
        val p = EngineProfile("t", "t", "", "", "t", "", "", 0, Category.FUN, Kind.BABBLE,
            idleRpm = 900f, redline = 6500f, tachMax = 7, bank = "test-babble")
        assertTrue(Gen.create(48000f, p) is BabbleGen)
        SampleBanks.loadAll(listOf("test-babble")) { bank.inputStream() }
        val g = Gen.create(48000f, p)
        assertTrue(g is BabbleSampleGen)
        val v = VoiceIn().apply { load = 0.5f; rel = 0.5f; speedKmh = 30f; shift = true }
        g.block(v, 256)
        assertTrue((0 until 256).any { g.sample(v) != 0f })
    }
}
