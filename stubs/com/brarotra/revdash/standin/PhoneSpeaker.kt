// Stand-in for the phone's loudspeaker, on Robolectric: a shadow of AudioTrack that also takes
// the float and 16-bit writes (Robolectric's own shadow hands on only byte writes) and passes
// every write, as float samples, to the speaker's listeners. The phone (Phone.kt) plays them.
package com.brarotra.revdash.standin

import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        PhoneSpeaker.played(track, data.copyOfRange(offset, offset + size))
        return size
    }

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        PhoneSpeaker.played(track, FloatArray(size) { data[offset + it] / 32768f })
        return size
    }
}

object PhoneSpeaker {
    /** Gets each write: the track (its sample rate and channel count) and the interleaved samples. */
    fun interface Listener {
        fun played(track: AudioTrack, samples: FloatArray)
    }

    val listeners = CopyOnWriteArrayList<Listener>()

    fun played(track: AudioTrack, samples: FloatArray) = listeners.forEach { it.played(track, samples) }
}
