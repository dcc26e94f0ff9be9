/*
 * Loads the intro clip from a stream. The format is a 4-byte "RVDI" tag, then three big-endian
 * ints (sample rate, channels, frame count), then frames*channels big-endian 16-bit samples.
 */
package com.brarotra.revdash.audio

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import kotlin.text.Charsets

/**
 * Açılış klibi (format: RVDI); büyük-endian 16 bit PCM.
 */
class IntroClip(val sr: Int, val channels: Int, val pcm: ShortArray) {
    val frames: Int get() = pcm.size / channels

    companion object {
        fun load(s: InputStream): IntroClip {
            // An existing buffered stream is reused rather than wrapped again, and use closes it
            // after reading.
            val din = DataInputStream(if (s is BufferedInputStream) s else BufferedInputStream(s, 8192))
            din.use {
                val magic = ByteArray(4); it.readFully(magic)
                require(String(magic, Charsets.US_ASCII) == "RVDI") { "bad clip" }
                val sr = it.readInt()
                val ch = it.readInt()
                val frames = it.readInt()
                val pcm = ShortArray(frames * ch)
                // readFully throws if the stream ends before all samples arrive.
                val buf = ByteArray(pcm.size * 2); it.readFully(buf)
                for (i in pcm.indices)
                    // The high byte comes first, so bytes 0x01 and 0x02 form 258.
                    pcm[i] = (((buf[i * 2].toInt() and 0xFF) shl 8) or (buf[i * 2 + 1].toInt() and 0xFF)).toShort()
                return IntroClip(sr, ch, pcm)
            }
        }
    }
}
