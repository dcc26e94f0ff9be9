/*
 * Watches notifications from the navigation apps listed here and turns each one that looks like
 * turn or distance guidance into a Compose-observable hint. The notification listener service sets
 * ctx and sends every posted and removed notification to post and removed. tick must be called
 * again and again from elsewhere, since it is the only thing that expires a hint gone stale.
 * isEnabled and openSettings check and open the notification-listener permission this depends on.
 */
package com.brarotra.revdash.nav

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 알려진 내비 앱의 알림 중 턴/거리 안내로 보이는 것만 골라 hint로 노출한다.
 */
object NavMirror {
    /**
     * Set by the listener service; while it is still null, loading the icon in post fails and the
     * hint carries no icon.
     */
    @Volatile
    var ctx: Context? = null

    @Volatile
    private var lastAt = 0L

    /**
     * Compose state, so readers recompose when it changes; only post, removed and tick write it.
     */
    var hint: NavHint? by mutableStateOf(null)
        private set

    val navPackages = setOf(
        "com.google.android.apps.maps",        // 구글 지도
        "com.skt.tmap.ku",                     // TMAP
        "com.skt.skaf.l001mtm091",             // T맵
        "com.nhn.android.nmap",                // 네이버 지도
        "com.locnall.KimGiSa",                 // 카카오내비 (패키지명 KimGiSa)
        "com.kakao.taxi.driver",               // 카카오T
        "com.mnsoft.mappyobn",                 // 맵피
        "kr.mappers.AtlanSmart",               // 아틀란
        "com.waze", "com.here.app.maps", "com.sygic.aura",
    )

    fun post(sbn: StatusBarNotification) {
        if (sbn.packageName !in navPackages) return
        val n = sbn.notification ?: return
        val extras = n.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val body = (extras.getCharSequence(Notification.EXTRA_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_SUB_TEXT))?.toString()?.trim().orEmpty()
        if (title.isEmpty() && body.isEmpty()) return
        // Ongoing notifications are taken as guidance even when their text has no distance or turn
        // word.
        val ongoing = (n.flags and Notification.FLAG_ONGOING_EVENT) != 0
        val hasHint = Regex(
            "\\d+\\s*(m|km|마일|mi)\\b|좌회전|우회전|직진|유턴|출구|진입|" +
                "turn|exit|straight|ramp|merge",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn("$title $body")
        // 진행 중 알림이 아니면 거리/턴 키워드가 있을 때만 안내로 본다
        if (!ongoing && !hasHint) return
        // A null ctx throws inside runCatching, so icon becomes null; drawables that are not
        // bitmaps are drawn onto a new bitmap.
        val icon = runCatching { n.getLargeIcon()?.loadDrawable(ctx!!)?.let { (it as? BitmapDrawable)?.bitmap ?: it.toBitmapCompat() } }.getOrNull()
        // 안내 단계 파싱용: 제목·본문·bigText·textLines를 중복 없이 합친다
        val parsedText = listOf(title, body,
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty(),
            extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString("\n").orEmpty(),
        ).filter { it.isNotBlank() }.distinct().joinToString("\n")
        // This timestamp becomes the hint's at value, which tick measures against.
        lastAt = System.currentTimeMillis()
        hint = NavHint(title, body, icon, sbn.packageName, lastAt, NavSteps.parse(parsedText))
    }

    fun removed(sbn: StatusBarNotification) {
        // Clears only when the package matches the current hint's package, so removing another
        // app's notification keeps the hint.
        if (sbn.packageName == hint?.pkg) hint = null
    }

    /** 안내가 20초 넘게 갱신되지 않으면 비운다. */
    fun tick() {
        val h = hint ?: return
        // A hint at 1000 ms is cleared by a tick at 21001 ms but kept at 21000 ms, because the
        // test is strictly greater.
        if (System.currentTimeMillis() - h.at > 20_000) hint = null
    }

    fun isEnabled(context: Context): Boolean {
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?: return false
        val mine = ComponentName(context, NavListenerService::class.java)
        // The setting holds flattened component names separated by colons; each one is parsed and
        // compared with this app's service.
        return flat.split(":").any { ComponentName.unflattenFromString(it) == mine }
    }

    fun openSettings(context: Context) {
        // Failures such as no activity for the intent are swallowed.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun Drawable.toBitmapCompat(): Bitmap {
        // A drawable with no intrinsic size reports a value of zero or less, so 96 px is used
        // instead.
        val w = intrinsicWidth.takeIf { it > 0 } ?: 96
        val h = intrinsicHeight.takeIf { it > 0 } ?: 96
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
            val c = Canvas(bmp); setBounds(0, 0, w, h); draw(c)
        }
    }
}
