package com.brarotra.revdash.nav

import android.graphics.Bitmap

/** 내비 알림에서 뽑은 안내. icon = 알림의 largeIcon 비트맵. */
class NavHint(
    val title: String,
    val text: String,
    val icon: Bitmap?,
    val pkg: String,
    val at: Long,
    val steps: List<NavStep> = NavSteps.parse("$title\n$text"),
)
