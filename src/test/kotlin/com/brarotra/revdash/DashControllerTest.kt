/*
 * Robolectric tests that drive a DashController, built on the test application, through its public
 * calls. Frames advance with run, which idles the main looper for 50 ms and then ticks the
 * controller by 0.05 s, so Android callbacks and frame updates move forward together. Location
 * tests grant fine-location permission and resume the controller. They then feed simulated GPS
 * fixes through driveNorth and pause the controller in finally. The other tests cover the demo
 * drive, navigation mirroring, the car alert rules, and settings being read back by a new
 * controller.
 */
package com.brarotra.revdash

import android.Manifest
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.brarotra.revdash.audio.EngineProfiles
import com.brarotra.revdash.nav.NavListenerService
import com.brarotra.revdash.nav.Turn
import com.brarotra.revdash.standin.PhoneSpeaker
import com.brarotra.revdash.standin.ShadowSpeaker
import com.brarotra.revdash.tesla.Opening
import com.brarotra.revdash.tesla.Tires
import com.brarotra.revdash.tesla.VehicleStatus
import com.brarotra.revdash.ui.En
import com.brarotra.revdash.ui.Skin
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs that DashController joins, each through the controller as the app creates it. */
@RunWith(RobolectricTestRunner::class)
class DashControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Frames of 50 ms, with Android's clock moving along. */
    private fun DashController.run(seconds: Float, each: () -> Unit = {}) {
        // 8 s gives 160 frames. each runs before the looper idles, so a fix posted in a frame
        // reaches the controller before that frame's tick.
        repeat((seconds / 0.05f).toInt()) {
            each()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            tick(0.05f)
        }
    }

    @Test
    fun demoDriveMovesTheFrame() {
        val c = DashController(app)
        c.toggleDemo()
        c.run(8f)
        assertTrue(c.frame.speedKmh > 30f)
        assertTrue(c.frame.rpm > 1000f)
        assertNotEquals("N", c.frame.gear)
        assertTrue(c.frame.tripSec > 4f)
    }

    /**
     * Each fix carries a 4 m accuracy and the current wall and elapsed clocks, so every fix is
     * timestamped at the moment it is simulated.
     */
    private fun fix(lat: Double, lon: Double, mps: Float, bearing: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; speed = mps; this.bearing = bearing; accuracy = 4f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Northbound fixes at [mps], from [southM] metres south of the point, ten a second. */
    private fun DashController.driveNorth(lat: Double, lon: Double, southM: Double, mps: Float, seconds: Float) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        var t = 0f
        run(seconds) {
            t += 0.05f
            // y is the distance north of the point in metres, and it starts negative. With southM
            // 400 and mps 20, after 6 s y is -400 + 120 = -280, so the car is still 280 m south of
            // the point.
            val y = -southM + mps * t
            // Fixes are posted on alternate 50 ms frames only, giving roughly ten a second.
            // Dividing by 111320 turns metres north into degrees of latitude.
            if ((t * 20).toInt() % 2 == 0) lm.simulateLocation(fix(lat + y / 111320.0, lon, mps, 0f))
        }
    }

    @Test
    fun gpsFixesDriveTheSpeed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val c = DashController(app)
        c.resume()
        try {
            // 15 m/s is 54 km/h, which the assertion checks to within 5 km/h.
            c.driveNorth(37.40, 127.10, 0.0, 15f, 4f)
            assertEquals(54f, c.frame.speedKmh, 5f)
        } finally { c.pause() }
    }

    @Test
    @Config(shadows = [ShadowSpeaker::class])
    fun cameraAheadAboveItsLimitAlerts() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The engine plays in stereo; the chime is the phone speaker's only mono sound.
        val chimes = ArrayList<FloatArray>()
        // The listener stays registered on the shared PhoneSpeaker, so it is cleared in finally.
        PhoneSpeaker.listeners += PhoneSpeaker.Listener { track, samples -> if (track.channelCount == 1) chimes += samples }
        val c = DashController(app)
        // The camera list loads in the background from assets/cams.bin.
        val until = System.currentTimeMillis() + 5000
        // Waits for at most 5 s for the camera list, so that resume and the drive start with
        // cameras loaded.
        while (c.camCount == 0 && System.currentTimeMillis() < until) Thread.sleep(20)
        c.resume()
        try {
            // Seoul City Hall's camera (50 km/h), approached from the south at 72 km/h.
            c.driveNorth(37.5665, 126.9780, 400.0, 20f, 6f)
            assertTrue(c.speedOver)
            assertEquals(50, c.frame.cam?.limit)
            assertTrue(c.frame.cam!!.over)
            assertTrue("the chime plays", chimes.isNotEmpty())
        } finally { c.pause(); PhoneSpeaker.listeners.clear() }
    }

    @Test
    fun navigationPromptsAreMirroredOnceSwitchedOn() {
        val c = DashController(app)
        val service = Robolectric.setupService(NavListenerService::class.java)
        val n = Notification.Builder(app, "nav").setContentTitle("300 m").setContentText("Turn left onto Teheran-ro")
            .setSmallIcon(android.R.drawable.ic_dialog_map).build()
        service.onNotificationPosted(StatusBarNotification("com.google.android.apps.maps", "com.google.android.apps.maps",
            1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
        // Before the mirror is switched on, a posted navigation card must leave the frame's turns
        // empty.
        c.run(0.1f)
        assertEquals(emptyList<Any>(), c.frame.turns)
        c.switchNavMirror(true)
        c.run(0.1f)
        assertNotNull(c.navHint)
        assertEquals(Turn.LEFT, c.frame.turns.single().turn)
        // The distance comes from the "300 m" title, and the turn from the content text.
        assertEquals(300, c.frame.turns.single().distM)
    }

    @Test
    fun aSoftTyreInTheDemoRaisesAWarning() {
        val c = DashController(app)
        c.toggleDemo()
        c.run(20f)
        // single fails unless exactly one alert with key "tire2" is present after 20 s of the
        // demo.
        val tyre = c.alerts.single { it.key == "tire2" }
        assertEquals(AlertLevel.WARN, tyre.level)
    }

    @Test
    fun carAlertRules() {
        // With 2.9 recommended, 2.4 is about 0.83 of it, under the 85 % line, so index 2 raises
        // the WARN alert "tire2". Index 3 is the one with a true flag and gives "tire3".
        val rec = Tires(listOf(2.9f, 2.9f, 2.4f, 1.0f), listOf(false, false, false, true), List(4) { false }, 2.9f, 2.9f)
        val alerts = carAlerts(VehicleStatus(tires = rec, open = setOf(Opening.entries.first()), batteryPct = 8), moving = true, lang = En)
        // Hard beats low, BAD alerts come first, and a tyre under 85 % of its recommended pressure is low.
        assertEquals(listOf("tire3", "open", "tire2", "battery"), alerts.map { it.key })
        assertEquals(AlertLevel.BAD, alerts[0].level)
        assertEquals(AlertLevel.WARN, alerts[2].level)
        // Parked, open doors are fine; charging, a low battery is too.
        val parked = carAlerts(VehicleStatus(open = setOf(Opening.entries.first()), batteryPct = 8, charging = true), moving = false, lang = En)
        assertEquals(emptyList<CarAlert>(), parked)
    }

    @Test
    fun settingsSurviveANewController() {
        val c = DashController(app)
        // Test code stands in for a completed purchase of the Cyber skin.
        c.billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(
            Purchase("""{"productIds":["skin_cyber"],"purchaseState":1,"purchaseToken":"t"}""", "")))
        c.selectSkin(Skin.CYBER)
        c.selectProfile(EngineProfiles.byId("ev"))
        c.updateVolume(0.3f)
        c.updateSensitivity(2)
        c.setLanguage("ko")
        // A second controller on the same app must read the values back from app storage, not from
        // c.
        val again = DashController(app)
        assertEquals(Skin.CYBER, again.skin)
        assertEquals("ev", again.profile.id)
        assertEquals(0.3f, again.volume, 0f)
        assertEquals(2, again.sensitivity)
        assertEquals("ko", again.langSetting)
    }
}
