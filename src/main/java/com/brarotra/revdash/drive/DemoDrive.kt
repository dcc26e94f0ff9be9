/*
 * Loops a fixed speed profile for as long as step(dt) is called. Each segment ramps speedMps
 * toward its target at its rate, holds for its hold time, then advances and wraps back to the
 * start. speedMps and revHeld are the outputs and are read after each step.
 */
package com.brarotra.revdash.drive

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Scripted deterministic drive loop. */
class DemoDrive {
    /**
     * kmh is the target, rate is m/s per second, and hold is in seconds at the target.
     */
    private class Seg(val kmh: Float, val rate: Float, val hold: Float, val blip: Boolean = false)

    private val script = listOf(
        Seg(0f, 0f, 1.5f),
        Seg(0f, 0f, 1.9f, blip = true),     // revving at standstill
        Seg(100f, 4.2f, 0f),                // accelerate to 100 km/h
        Seg(100f, 0f, 3.0f),
        Seg(60f, 4.5f, 0f),                 // slow to 60 km/h
        Seg(60f, 0f, 1.5f),
        Seg(150f, 3.4f, 0f),
        Seg(150f, 0f, 2.0f),
        Seg(0f, 6.5f, 0f),
        Seg(0f, 0f, 1.5f),
    )

    private var idx = 0
    private var held = 0f

    var speedMps = 0f
        private set
    var revHeld = false
        private set

    fun reset() {
        idx = 0
        held = 0f
        speedMps = 0f
        revHeld = false
    }

    fun step(dt: Float) {
        val s = script[idx]
        val tgt = s.kmh / 3.6f
        // Cleared on every step, so revHeld is true only during a blip hold.
        revHeld = false
        if (abs(speedMps - tgt) > 0.01f) {
            if (tgt > speedMps) {
                // Acceleration tapers from 1.15·rate at standstill to 0.55·rate at the target,
                // e.g. 4.83 m/s² from 0 with rate 4.2; max keeps the divisor at least 1.
                val k = s.rate * (1.15f - 0.6f * speedMps / max(tgt, 1f))
                speedMps = min(tgt, speedMps + k * dt)
            } else {
                speedMps = max(tgt, speedMps - s.rate * dt)
            }
        } else {
            speedMps = tgt
            held += dt
            // Pulses on for 0.38 s in every 0.95 s.
            if (s.blip) revHeld = held % 0.95f < 0.38f
            if (held >= s.hold) {
                held = 0f
                // A segment with hold 0 still spends one step at its target before advancing.
                idx = (idx + 1) % script.size
            }
        }
    }
}
