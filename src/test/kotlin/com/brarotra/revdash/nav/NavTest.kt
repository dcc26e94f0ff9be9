package com.brarotra.revdash.nav

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavTest {

    private fun steps(text: String) = NavSteps.parse(text).map { it.turn to it.distM }

    @Test
    fun parsesTurnsWithTheirDistances() {
        // Each turn takes the nearest unused distance before it.
        assertEquals(listOf(Turn.RIGHT to 300, Turn.LEFT to 1200), steps("300m 우회전 1.2km 좌회전"))
        // With none before it, the first distance after it; "1,5" is a decimal comma.
        assertEquals(listOf(Turn.LEFT to 1500), steps("Turn left in 1,5 km"))
        assertEquals(listOf(Turn.EXIT to 804), steps("Take the exit in 0.5 mi"))
        // "min" is no distance, and the earlier rule wins where two overlap ("keep right").
        assertEquals(listOf(Turn.SLIGHT_RIGHT to null), steps("Keep right, 5 min"))
        // At most max steps, in the order of the text.
        assertEquals(2, NavSteps.parse("좌회전 우회전 직진 유턴", max = 2).size)
        assertEquals(emptyList<Pair<Turn, Int?>>(), steps("Traffic is light"))
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun sbn(pkg: String, title: String, text: String, ongoing: Boolean = false): StatusBarNotification {
        val n = Notification.Builder(app, "nav").setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_map).setOngoing(ongoing).build()
        return StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L)
    }

    @Before
    fun clear() {
        NavMirror.ctx = app
        NavMirror.removed(sbn(NavMirror.hint?.pkg ?: return, "", ""))
    }

    @Test
    fun mirrorsOnlyNavigationPrompts() {
        NavMirror.post(sbn("com.example.chat", "300m 우회전", "Seoul"))
        assertNull("an app outside the navigation list", NavMirror.hint)
        NavMirror.post(sbn("com.waze", "Traffic update", "Heavy traffic ahead"))
        assertNull("no distance or turn, not ongoing", NavMirror.hint)

        NavMirror.post(sbn("com.google.android.apps.maps", "300 m", "Turn right onto Sejong-daero"))
        val h = assertNotNull(NavMirror.hint).let { NavMirror.hint!! }
        assertEquals(Turn.RIGHT, h.steps.single().turn)
        assertEquals(300, h.steps.single().distM)

        // An ongoing card counts even without a keyword.
        NavMirror.post(sbn("com.skt.tmap.ku", "Seoul Station", "Route guidance", ongoing = true))
        assertEquals("com.skt.tmap.ku", NavMirror.hint?.pkg)

        // Removing another package's card leaves the hint; its own clears it.
        NavMirror.removed(sbn("com.waze", "", ""))
        assertNotNull(NavMirror.hint)
        NavMirror.removed(sbn("com.skt.tmap.ku", "", ""))
        assertNull(NavMirror.hint)
    }
}
