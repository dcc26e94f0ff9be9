package com.brarotra.revdash.drive

import com.brarotra.revdash.audio.EngineProfiles
import kotlin.math.PI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DriveTest {

    @Test
    fun gearAndRpmFollowSpeedSamples() {
        val m = DriveModel().apply { profile = EngineProfiles.byId("v8") }
        val p = m.profile
        var t = 0.0
        // Speed samples every 0.1 s, ticks every 0.02 s.
        fun drive(seconds: Int, speed: (Double) -> Float) = repeat(seconds * 50) { i ->
            t += 0.02
            if (i % 5 == 0) m.onSpeedSample(speed(t), t)
            m.tick(t, 0.02f)
        }
        // Pull away at 3 m/s² to 20 m/s, then cruise.
        drive(20) { minOf(3f * it.toFloat(), 20f) }
        assertTrue(m.gear > 0 && m.shiftCount > 0 && !m.neutral)
        val wheelRpm = 20f / (0.33f * 2f * PI.toFloat()) * 60f
        assertEquals(wheelRpm * p.gears[m.gear] * p.finalDrive, m.rpm, m.rpm * 0.03f)
        // Stopped: neutral, first gear, back to idle.
        drive(5) { 0f }
        assertTrue(m.neutral); assertEquals(0, m.gear)
        assertEquals(p.idleRpm, m.rpm, 20f)
    }

    @Test
    fun speedGuardFlagsTheCameraAheadAndSpeedingPastItsLimit() {
        val cam = SpeedGuard.Camera(37.5f, 127f, 60, -1)
        val g = SpeedGuard().apply { set(listOf(cam)) }
        val south = 37.5 - 300 / 111320.0   // 300 m south of the camera
        g.update(south, 127.0, 0f, 75f, 1.0)
        assertSame(cam, g.near?.cam); assertEquals(300f, g.near!!.distM, 3f)
        assertTrue(g.over); assertEquals(1.0, g.overSince, 0.0)
        // Within the 2 km/h margin.
        g.update(south, 127.0, 0f, 61f, 2.0)
        assertFalse(g.over)
        // Behind us, or more than 700 m off.
        g.update(south, 127.0, 180f, 75f, 3.0); assertNull(g.near); assertFalse(g.over)
        g.update(37.49, 127.0, 0f, 75f, 4.0); assertNull(g.near)
        // A camera facing across our way is not ours.
        g.set(listOf(SpeedGuard.Camera(37.5f, 127f, 60, 90)))
        g.update(south, 127.0, 0f, 75f, 5.0); assertNull(g.near)
    }
}
