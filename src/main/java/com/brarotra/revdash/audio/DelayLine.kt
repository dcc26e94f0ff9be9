package com.brarotra.revdash.audio

/** Simple ring-buffer delay for comb resonances. */
class DelayLine(maxSamples: Int) {
    private val buf = FloatArray(maxSamples.coerceAtLeast(2))
    private var w = 0
    fun write(x: Float) { buf[w] = x; w = (w + 1) % buf.size }
    /** Sample written `d` writes ago (d < buf.size). */
    fun read(d: Int): Float {
        // d = 1 returns the latest write; d = 0 wraps to the oldest sample in the buffer.
        val r = (w - d).let { if (it < 0) it + buf.size else it }
        return buf[r]
    }
}
