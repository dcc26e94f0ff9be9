// Stand-in for androidx.activity.compose's setContent, which no registry here serves: it shows
// the activity's content as the phone's screen, a desktop window (Compose's ComposeWindow) of a
// landscape phone's size, with the activity as the content's lifecycle owner. Closing the window
// finishes the activity; the activity's end closes the window.
@file:JvmName("SetContentStub")

package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.awt.ComposeWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/** The phone's screen in dp: a landscape phone of 800 × 360 (plain numbers: AWT is not touched yet). */
private const val SCREEN_WIDTH = 800
private const val SCREEN_HEIGHT = 360

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    // Robolectric runs headless; the window needs AWT with a display, and Skia draws in software.
    System.setProperty("java.awt.headless", "false")
    if (System.getProperty("skiko.renderApi") == null) System.setProperty("skiko.renderApi", "SOFTWARE")
    val activity = this
    val main = Handler(Looper.getMainLooper())
    SwingUtilities.invokeLater {
        val window = ComposeWindow()
        window.title = activity.title?.toString() ?: activity.packageName
        window.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) { main.post { activity.finish() } }
        })
        window.setContent { CompositionLocalProvider(LocalLifecycleOwner provides activity) { content() } }
        window.pack()
        val frame = window.insets
        window.setSize(SCREEN_WIDTH + frame.left + frame.right, SCREEN_HEIGHT + frame.top + frame.bottom)
        window.isVisible = true
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) SwingUtilities.invokeLater { window.dispose() }
        })
    }
}
