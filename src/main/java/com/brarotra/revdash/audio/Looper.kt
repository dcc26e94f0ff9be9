package com.brarotra.revdash.audio

/** Plays a sample loop at a controllable rate, wrapping around. */
class Looper(private val bank: SampleBank?, private val sr: Float, startFrac: Float = 0f) {
    private var pos = (bank?.pcm?.size ?: 0) * startFrac
    fun next(rate: Float = 1f): Float {
        // A null bank yields silence instead of failing.
        val b = bank ?: return 0f
        val n = b.pcm.size
        val s = b.read(pos)
        pos += rate * b.sr / sr
        // Wraps at n-1 rather than n, so pos stays below the last sample index.
        if (pos >= n - 1) pos -= (n - 1)
        return s
    }
}
