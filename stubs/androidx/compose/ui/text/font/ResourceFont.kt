// Stand-in for Compose for Android's Font(resId, weight), which desktop Compose lacks: it reads
// the font resource's bytes from the running application and hands them to desktop Compose's
// Font(identity, data, weight, style).
@file:JvmName("ResourceFontStub")

package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font {
    val res = ActivityThread.currentApplication().resources
    val data = res.openRawResource(resId).use { it.readBytes() }
    return androidx.compose.ui.text.platform.Font(res.getResourceEntryName(resId), data, weight, style)
}
