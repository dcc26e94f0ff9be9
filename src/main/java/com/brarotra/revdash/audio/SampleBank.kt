/*
 * Holds one decoded bank of 16-bit PCM plus per-entry tables whose meaning depends on kind. load
 * parses a big-endian stream: the ASCII magic RVDS, then kind and sample rate, then a
 * kind-specific header, then a sample count and the PCM. ENGINE banks store fixed-length grains
 * back to back with f0, rms, mark and f0end per grain. EVENTS and LOOPS banks describe spans by
 * start and len.
 */
package com.brarotra.revdash.audio

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.Random
import kotlin.math.max
import kotlin.math.min

/** One loaded sample bank; [kind] is ENGINE, EVENTS, LOOP or LOOPS. */
class SampleBank private constructor(
    val name: String,
    val kind: Int,
    val sr: Int,
    val pcm: ShortArray,
    val grainLen: Int,
    val f0: FloatArray,
    val rms: FloatArray,
    val mark: IntArray,
    val f0end: FloatArray,
    val start: IntArray, val len: IntArray, val tag: IntArray,
    val f0idle: Float = 0f
) {
    /**
     * Counts grains for ENGINE and LOOPS and spans for the others; LOOP has zero of both.
     */
    val count get() = if (kind == ENGINE || kind == LOOPS) f0.size else start.size
    /**
     * Falls back to 0 when the bank has no f0 table.
     */
    val f0min = f0.minOrNull() ?: 0f
    val f0max = f0.maxOrNull() ?: 0f

    fun grainStart(i: Int) = i * grainLen

    /** Index of a grain whose f0 is near [target], jittered among [k] neighbours. */
    fun pickGrain(target: Float, rnd: Random, k: Int = 3): Int {
        var lo = 0; var hi = f0.size - 1
        // Binary search for the first index with f0 >= target; this relies on f0 being sorted
        // ascending.
        while (lo < hi) { val mid = (lo + hi) / 2; if (f0[mid] < target) lo = mid + 1 else hi = mid }
        // Centres a k-wide window on that index, clamped inside the array; e.g. size 10, lo 9, k 4
        // gives start 6 and picks among 6 to 9. An empty f0 table makes nextInt(0) throw.
        val start = (lo - k / 2).coerceIn(0, max(0, f0.size - k))
        return start + rnd.nextInt(min(k, f0.size - start))
    }

    fun sample(i: Int): Float = if (i < 0 || i >= pcm.size) 0f else pcm[i] / 32768f

    /** Linear-interpolated read for PSOLA playback at fractional positions / rates. */
    fun read(pos: Float): Float {
        val i = pos.toInt()
        // Positions outside the PCM, or on its last sample, read as silence so that i + 1 stays in
        // range.
        if (i < 0 || i + 1 >= pcm.size) return 0f
        // Interpolates linearly; e.g. pos 10.25 mixes 0.75 of pcm[10] with 0.25 of pcm[11].
        val f = pos - i
        return (pcm[i] * (1f - f) + pcm[i + 1] * f) / 32768f
    }

    companion object {
        const val ENGINE = 2

        const val EVENTS = 3
        const val LOOP = 4
        const val LOOPS = 5

        fun load(name: String, input: InputStream): SampleBank {
            DataInputStream(if (input is java.io.BufferedInputStream) input else java.io.BufferedInputStream(input, 65536)).use { d ->
                val magic = ByteArray(4); d.readFully(magic)
                require(String(magic, Charsets.US_ASCII) == "RVDS") { "bad bank $name" }
                val kind = d.readInt(); val sr = d.readInt()
                var grainLen = 0; var f0 = floatArrayOf(); var rms = floatArrayOf(); var mark = intArrayOf(); var f0end = floatArrayOf()
                var start = intArrayOf(); var len = intArrayOf(); var tag = intArrayOf(); var f0idle = 0f
                when (kind) {
                    ENGINE -> {
                        grainLen = d.readInt(); val n = d.readInt()
                        f0 = FloatArray(n); rms = FloatArray(n); mark = IntArray(n); f0end = FloatArray(n)
                        for (i in 0 until n) { f0[i] = d.readFloat(); rms[i] = d.readFloat(); mark[i] = d.readInt(); f0end[i] = d.readFloat() }
                    }
                    EVENTS -> {
                        val n = d.readInt(); start = IntArray(n); len = IntArray(n); tag = IntArray(n)
                        for (i in 0 until n) { start[i] = d.readInt(); len[i] = d.readInt(); tag[i] = d.readInt() }
                    }
                    // The LOOP header holds one int, which is read and discarded.
                    LOOP -> d.readInt()
                    LOOPS -> {
                        val n = d.readInt(); f0idle = d.readFloat()
                        start = IntArray(n); len = IntArray(n); f0 = FloatArray(n); rms = FloatArray(n)
                        for (i in 0 until n) { start[i] = d.readInt(); len[i] = d.readInt(); f0[i] = d.readFloat(); rms[i] = d.readFloat() }
                    }
                    else -> error("bank kind $kind")
                }
                // total counts 16-bit samples, so the stream holds 2 * total PCM bytes.
                val total = d.readInt()
                val pcm = ShortArray(total)
                val buf = ByteArray(65536); var read = 0
                while (read < total) {
                    // Each chunk is at most 64 KiB and always an even byte count, so sample pairs
                    // never split.
                    val chunk = min(buf.size, (total - read) * 2)
                    d.readFully(buf, 0, chunk)
                    var b = 0
                    // Rebuilds each sample from its high byte first (big-endian).
                    while (b < chunk) { pcm[read++] = ((buf[b].toInt() and 255) shl 8 or (buf[b + 1].toInt() and 255)).toShort(); b += 2 }
                }
                return SampleBank(name, kind, sr, pcm, grainLen, f0, rms, mark, f0end, start, len, tag, f0idle)
            }
        }
    }
}
