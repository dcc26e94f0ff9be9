package com.brarotra.revdash.audio

/**
 * Per-audio-block input to a sound generator.
 */
class VoiceIn {
    var rpm = 0f
    var load = 0f
    var loadTarget = 0f
    var rel = 0f
    var overrun = false
    /**
     * Kilometres per hour; VvvfGen divides by 3.6 to get metres per second.
     */
    var speedKmh = 0f
    var shift = false
}
