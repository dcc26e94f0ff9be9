package com.brarotra.revdash.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.brarotra.revdash.DashController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashAppTest {
    @get:Rule val ui = createComposeRule()

    @Test
    fun swipeChangesSkin() {
        val app = RuntimeEnvironment.getApplication()
        val c = DashController(app)
        c.dismissGuide()
        c.startFromSplash()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
        ui.mainClock.autoAdvance = false
        ui.setContent { DashApp(c, activity, false, {}, {}, {}) }
        ui.mainClock.advanceTimeBy(100)
        ui.onRoot().performTouchInput { swipeLeft() }
        ui.mainClock.advanceTimeBy(100)
        assertEquals(Skin.CLASSIC, c.skin)
    }
}
