package com.brarotra.revdash.ui

import androidx.compose.ui.graphics.Color

// ── EMBER 팔레트 ────────────
object Ember {
    val unlit = Color(0xFFD9552B)   // 빈 호 트랙
    val lit   = Color(0xFFFFB53D)   // 채워진 호
    /**
     * Used for the RPM/THRUST value while the limiter flag is set.
     */
    val red   = Color(0xFFFF3B30)   // 리미터 표시
    val white = Color(0xFFFFFFFF)
    val dim   = Color(0xFF9A9A9A)
    val pill  = Color(0xFF121212)
}
