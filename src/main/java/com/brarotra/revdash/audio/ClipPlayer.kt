package com.brarotra.revdash.audio

/**
 * Plays one clip at a time, resampled to the output rate. [play] replaces the
 * current clip; [mix] adds it into a block of interleaved stereo output.
 *
 * [play], [stop] and [mix] hold the player's lock, so [play]/[stop] may be
 * called from another thread than [mix] without landing inside a block.
 */
class ClipPlayer(private val outSr: Float) {

    @Volatile private var clip: IntroClip? = null
    private var pos = 0.0
    private var gain = 1f

    val active: Boolean get() = clip != null

    /**
     * pos, gain and clip change together under the lock, so [mix] never sees the new clip with the
     * old position or gain. clip stays volatile for [active], which reads it without the lock.
     */
    @Synchronized fun play(c: IntroClip, g: Float = 1f) { pos = 0.0; gain = g; clip = c }
    @Synchronized fun stop() { clip = null }

    @Synchronized fun mix(out: FloatArray, n: Int) {
        val cl = clip ?: return
        // Frames advanced per output frame: a 22050 Hz clip mixed at 44100 Hz steps 0.5.
        val step = cl.sr.toDouble() / outSr
        val c = cl.channels
        // Stopping two frames early keeps idx + 1 inside the PCM array for interpolation.
        val limit = cl.frames - 2
        for (i in 0 until n) {
            if (pos >= limit) { clip = null; return }
            val idx = pos.toInt()
            val f = (pos - idx).toFloat()
            var l = gain * (cl.pcm[idx * c] / 32768f + f * (cl.pcm[(idx + 1) * c] / 32768f - cl.pcm[idx * c] / 32768f))
            // A mono clip sends its left value to both channels.
            var r = if (c > 1)
                gain * (cl.pcm[idx * c + 1] / 32768f + f * (cl.pcm[(idx + 1) * c + 1] / 32768f - cl.pcm[idx * c + 1] / 32768f))
            else l
            out[i * 2] += l
            out[i * 2 + 1] += r
            pos += step
        }
    }
}
