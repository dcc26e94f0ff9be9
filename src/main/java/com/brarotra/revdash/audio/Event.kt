/*
 * One-shot timer: start zeroes t, then each step adds 1/(len·sr), so t reaches 1 after len
 * seconds.
 */
package com.brarotra.revdash.audio

// normalised one-shot progress (0..1 = playing, ≥1 = idle)
internal class Event {
    var t = 1f; var len = 1f
    fun start(seconds: Float) { t = 0f; len = seconds }
    val on get() = t < 1f
    fun step(sr: Float) { if (t < 1f) t += 1f / (len * sr) }
}
