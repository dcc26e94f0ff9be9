package com.brarotra.revdash.nav

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** 시스템 알림을 받아 NavMirror로 넘기는 알림 리스너 서비스. */
class NavListenerService : NotificationListenerService() {
    override fun onCreate() {
        super.onCreate()
        // post() loads large icons through ctx, so it is set before any notification can arrive.
        NavMirror.ctx = applicationContext
    }

    override fun onListenerConnected() {
        NavMirror.ctx = applicationContext
        // Any exception here is swallowed so connecting still completes.
        runCatching { activeNotifications?.forEach(NavMirror::post) } // 이미 떠 있는 네비 카드 즉시 반영
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) = NavMirror.post(sbn)

    override fun onNotificationRemoved(sbn: StatusBarNotification) = NavMirror.removed(sbn)
}
