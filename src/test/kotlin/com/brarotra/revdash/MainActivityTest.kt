package com.brarotra.revdash

import android.content.Context
import android.os.Looper
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.toArgb
import com.brarotra.revdash.store.Catalog
import com.brarotra.revdash.ui.Classic
import com.brarotra.revdash.ui.Skin
import java.awt.Robot
import java.awt.Window
import java.time.Duration
import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleState
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start, in the app's window: the splash, START, then the dash of the stored skin, its frame loop running. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLeadsFromTheSplashToTheStoredSkin() {
        val app = RuntimeEnvironment.getApplication()
        // A returning user who bought CLASSIC (a purchase made by test code) and left it on.
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
            .putStringSet("owned", setOf(Catalog.skinSku(Skin.CLASSIC))).commit()
        app.getSharedPreferences("revdash", Context.MODE_PRIVATE).edit()
            .putString("skin", Skin.CLASSIC.id).putBoolean("guideShown", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val c = activity.get().c
        try {
            val start = waitFor { onScreen { w -> w?.let { find(it.accessibleContext, "START") } } }
            assertTrue(c.splashOpen)
            onScreen { start.accessibleAction.doAccessibleAction(0) }
            waitFor { !c.splashOpen }
            assertEquals(Skin.CLASSIC, c.skin)
            // CLASSIC's needles are on the screen.
            val needle = Classic.needle.toArgb() and 0xFFFFFF
            waitFor {
                onScreen { w ->
                    val shot = Robot().createScreenCapture(w!!.bounds)
                    (0 until shot.width).sumOf { x -> (0 until shot.height).count { y -> shot.getRGB(x, y) and 0xFFFFFF == needle } } > 100
                }
            }
            val t = c.frame.time
            waitFor { c.frame.time > t + 0.5f }
        } finally {
            activity.pause().stop().destroy()
        }
    }

    /** Runs [what] on the window's thread with the app's window, once it is shown. */
    private fun <T> onScreen(what: (Window?) -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait {
            result = runCatching { what(Window.getWindows().firstOrNull { it is ComposeWindow && it.isShowing }) }
        }
        return result!!.getOrThrow()
    }

    /** The enabled accessible node whose name starts with [name]. */
    private fun find(node: AccessibleContext, name: String): AccessibleContext? {
        if (node.accessibleName?.startsWith(name) == true && node.accessibleAction != null &&
            node.accessibleStateSet.contains(AccessibleState.ENABLED)) return node
        return (0 until node.accessibleChildrenCount).firstNotNullOfOrNull { i ->
            node.getAccessibleChild(i)?.accessibleContext?.let { find(it, name) }
        }
    }

    /** Keeps Android's looper and clock going in real time until [done] gives a value (or true), for at most a minute. */
    private fun <T : Any> waitFor(done: () -> T?): T {
        repeat(3750) {
            done()?.takeIf { it != false }?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        fail("not within a minute")
        throw AssertionError()
    }
}
