/*
 * Plays one slice of a SampleBank from a fractional read position. The step per sample combines
 * the requested pitch with the bank-to-output sample-rate ratio, and linear fades at both ends
 * avoid clicks.
 */
package com.brarotra.revdash.audio

import kotlin.math.min

/** Воспроизведение одного сэмпла по позиции с питчем и 6мс-фейдами. */
class Shot {
    var bank: SampleBank? = null; var pos = 0f; var end = 0f; private var startPos = 0f; var rate = 1f
    var gain = 1f; private var fade = 1f

    fun play(b: SampleBank, i: Int, rate: Float, gain: Float, sr: Float, fadeMs: Float = 6f, maxSec: Float = 0f) {
        this.bank = b; startPos = b.start[i].toFloat(); pos = startPos
        end = startPos + b.len[i]
        // The limit is counted in bank samples. maxSec·b.sr·rate positions, read at rate·b.sr/sr
        // per output sample, last maxSec·sr outputs, so exactly maxSec seconds whatever the pitch.
        if (maxSec > 0f) end = min(end, startPos + maxSec * b.sr * rate)  // обрезка
        this.rate = rate * b.sr / sr
        this.gain = gain
        // The fade is counted in bank positions: 6 ms at a 44100 Hz bank is about 265 positions.
        fade = (fadeMs * 0.001f * b.sr).coerceAtLeast(1f)   // samples
    }
    val on get() = bank != null && pos < end

    fun next(): Float {
        val b = bank ?: return 0f
        // Clearing bank makes on false, which lets ShotPool.free reuse this shot.
        if (pos >= end) { bank = null; return 0f }
        var g = gain
        val off = pos - startPos
        if (off < fade) g *= off / fade
        val rem = end - pos
        if (rem < fade) g *= rem / fade
        val s = b.read(pos) * g
        pos += rate
        return s
    }
}
