/*
 * Pre-renders a two-tone chime into 16-bit mono PCM once, at construction. Each play releases the
 * previous track and builds a new static AudioTrack; release frees the current one. Failures
 * inside play are swallowed by runCatching, leaving silence.
 */
package com.brarotra.revdash.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/** Короткий мягкий звон (колокол). */
class SoftChime(private val sr: Int = 44100) {
    private var track: AudioTrack? = null
    private val pcm: ShortArray = render()

    private fun render(): ShortArray {
        // 0.55 s of samples, e.g. 24255 at 44100 Hz.
        val n = (sr * 0.55f).toInt()
        val out = ShortArray(n)
        // два тона (как «дин-дон»), кристаллический звон с быстрым затуханием
        val freqs = floatArrayOf(1318.5f, 1046.5f) // E6, C6
        // The second tone starts 0.16 s later (sample 7056 at 44100 Hz); the ft < 0 check skips it
        // until then.
        val gap = 0.16f                             // задержка второго тона, сек
        for (i in 0 until n) {
            val t = i / sr.toFloat()
            var v = 0f
            for (k in freqs.indices) {
                val ft = t - k * gap
                if (ft < 0f) continue
                // A 4 ms linear attack, then exp(−9·t) decay, which is about 0.41 after 0.1 s. The
                // added second harmonic decays faster, at exp(−20·t).
                val env = exp(-9f * ft) * min(1f, ft / 0.004f)
                v += env * (sin(2f * PI.toFloat() * freqs[k] * ft) +
                        0.25f * sin(4f * PI.toFloat() * freqs[k] * ft) * exp(-20f * ft)) // лёгкая гармоника-блеск
            }
            // Scaled to 0.28 of full scale; coerceIn clamps anything beyond the 16-bit range.
            out[i] = (v * 0.28f * Short.MAX_VALUE).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    fun play() {
        runCatching {
            track?.release()
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sr)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC).build()
            // In static mode the whole clip is written before play. The buffer was sized at two
            // bytes per 16-bit sample.
            t.write(pcm, 0, pcm.size)
            t.play()
            track = t
        }
    }

    fun release() { track?.release(); track = null }
}
