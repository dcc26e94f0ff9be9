/*
 * Drives DashApp over a DashController in a Compose test rule on Robolectric. show clears the
 * guide and splash, so the dash itself is on screen, then sets the content. step moves the main
 * looper and Compose's clock together in 16 ms frames, since the frame loop never lets the clock
 * idle. Tests check gestures, the re-check of notification access on resume, drawing of a locked
 * skin, and the pack banner's retry. Each test reads the controller's fields or the captured
 * pixels.
 */
package com.brarotra.revdash.ui

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brarotra.revdash.DashController
import com.brarotra.revdash.nav.NavListenerService
import com.brarotra.revdash.res.ResourcePack
import com.brarotra.revdash.standin.StandInServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The root's rules, through DashApp on a DashController. */
@RunWith(RobolectricTestRunner::class)
class DashAppTest {
    @get:Rule val ui = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    /** The dash as the app shows it once the splash and the guide are done. */
    private fun show(c: DashController = DashController(app), owner: LifecycleOwner? = null): DashController {
        // Without these two calls DashApp shows the guide or the splash instead of the dash.
        c.dismissGuide()
        c.startFromSplash()
        // get() only creates the activity; it is never started.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // The frame loop never lets the clock idle: time moves only when the test moves it.
        ui.mainClock.autoAdvance = false
        ui.setContent {
            // A given owner lets the test move the lifecycle; otherwise the rule's own is used.
            CompositionLocalProvider(LocalLifecycleOwner provides (owner ?: LocalLifecycleOwner.current)) {
                DashApp(c, activity, false, {}, {}, {})
            }
        }
        // 100 / 16 rounds down to 6 frames, so 96 ms pass.
        step(100)
        return c
    }

    /** Both clocks, Android's and Compose's, in frames of 16 ms. */
    private fun step(ms: Long) = repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Each Android step is paired with one Compose step, so posted work and animations stay in
        // step.
        ui.mainClock.advanceTimeBy(16)
    }

    @Test
    fun gesturesOnTheDashReachTheController() {
        val c = show()
        val sound = c.profile
        // From 80 % to 20 % of the width at 70 % height.
        ui.onRoot().performTouchInput { swipe(Offset(width * 0.8f, height * 0.7f), Offset(width * 0.2f, height * 0.7f)) }
        step(100)
        assertEquals("a swipe to the left: the next skin", Skin.CLASSIC, c.skin)
        ui.onRoot().performTouchInput { swipe(Offset(width * 0.2f, height * 0.7f), Offset(width * 0.8f, height * 0.7f)) }
        step(100)
        assertEquals(Skin.LUCE, c.skin)
        // From 80 % to 20 % of the height near the left edge.
        ui.onRoot().performTouchInput { swipe(Offset(width * 0.2f, height * 0.8f), Offset(width * 0.2f, height * 0.2f)) }
        step(100)
        assertNotEquals("a swipe up: the next sound", sound, c.profile)
        assertEquals(c.profile.nameEn, c.hint?.title)
        val muted = c.muted
        ui.onRoot().performTouchInput { down(Offset(width * 0.2f, height * 0.7f)) }
        // 1200 / 16 = 75 frames held down, exactly 1200 ms.
        step(1200)
        ui.onRoot().performTouchInput { up() }
        step(100)
        assertEquals("held a second: muted", !muted, c.muted)
    }

    private fun pixels(): IntArray {
        val image: ImageBitmap = ui.onRoot().captureToImage()
        // The root's pixels as a flat ARGB array, compared below with contentEquals or
        // assertArrayEquals.
        return image.toPixelMap().buffer
    }

    @Test
    fun notificationAccessIsReadAgainWhenTheActivityResumes() {
        // createUnsafe skips LifecycleRegistry's main-thread check.
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        // With teslaOpen the grant prompt is on screen, as the next assertion checks.
        val c = show(DashController(app).apply { teslaOpen = true }, owner)
        ui.onNodeWithText(c.lang.navMirrorGrant).assertExists()
        // The user leaves for Settings, switches RevDash on there and comes back.
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        // Grants access the way the system records it: the component's flattened name under
        // enabled_notification_listeners.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NavListenerService::class.java).flattenToString())
        step(100)
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        step(100)
        ui.onNodeWithText(c.lang.navMirrorGrant).assertDoesNotExist()
    }

    @Test
    fun aLockedSkinNeverDrawsTheLiveFrameButItsPreviewDoes() {
        val c = DashController(app)
        c.switchNavDisplay(false); c.switchCarStatus(false)
        c.selectSkin(Skin.SPORT)
        show(c)
        // SPORT was selected but is not owned by a fresh controller, so it is locked.
        assertTrue(c.lockedSkin)
        c.toggleDemo()
        step(2000)
        val parked = pixels()
        step(4000)
        // The demo drive is moving, yet the locked dash's pixels must not change.
        assertTrue(c.frame.speedKmh > 20f)
        assertArrayEquals("the live drive moved, the locked dash did not", parked, pixels())

        // Tapping the lock starts a preview and opens the store; the store is closed so the dash
        // itself is captured.
        ui.onNodeWithText(c.lang.tapLock).performClick()
        step(100)
        assertTrue(c.previewing)
        assertTrue(c.storeOpen)
        c.storeOpen = false
        step(1000)
        val previewStart = pixels()
        step(4000)
        assertFalse("the preview drive moves the dash", previewStart.contentEquals(pixels()))
    }

    @Test
    fun thePackBannersRetrySyncsAgainInFull() {
        // This test runs its own server, with one 64-byte pack.
        val root = Files.createTempDirectory("site").toFile()
        val served = ByteArray(64) { it.toByte() }
        File(root, "packs").mkdirs()
        File(root, "packs/cams.bin").writeBytes(served)
        val server = StandInServer(root, File(root, "telemetry.log")).start()
        try {
            System.setProperty("revdash.server", server.url)
            val c = DashController(app)
            waitFor { ResourcePack.state == ResourcePack.State.DONE }
            // The local copy goes bad at the same size, and a sync fails.
            val local = File(ResourcePack.dir(app), "cams.bin")
            // Same size as the served file, so only the bytes differ.
            local.writeBytes(ByteArray(64))
            // A closed port, so the next sync fails.
            System.setProperty("revdash.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
            c.syncPacks()
            waitFor { ResourcePack.state == ResourcePack.State.FAILED }
            // Restored so the retry can reach the server.
            System.setProperty("revdash.server", server.url)
            show(c)
            ui.onNodeWithText(c.lang.packRetry).performClick()
            waitFor { ResourcePack.state == ResourcePack.State.DONE }
            // Only a forced sync fetches a file whose size already matches.
            assertArrayEquals(served, local.readBytes())
        } finally {
            System.clearProperty("revdash.server")
            server.stop()
            root.deleteRecursively()
        }
    }

    /**
     * Polls every 20 ms for up to 10 s; the last check fails the test if the condition never held.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(done())
    }
}
