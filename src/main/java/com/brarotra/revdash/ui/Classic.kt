/*
 * Holds fixed Compose colors for the classic gauge look, grouped as bezel, ivory face, needle and
 * tail, accent hues, hub, LCD panel and pill tones; every value is an immutable constant.
 */
package com.brarotra.revdash.ui

import androidx.compose.ui.graphics.Color

// ── Classic — 고정 팔레트 ─────────────────
object Classic {
    val bezel       = Color(0xFFBDBDBD)  // 은색 베즐
    val bezelInner  = Color(0xFF3A3A3A)
    val ivory       = Color(0xFFF4EEDC)
    val ivoryDim    = Color(0xFF9B9380)
    val needle      = Color(0xFFFF5A1F)  // 주황 바늘
    val tail        = Color(0xFF2A2A2A)
    val red         = Color(0xFFE23A2E)
    val regen       = Color(0xFF4E8BD0)
    val hub         = Color(0xFF8A8A8A)
    val hubCenter   = Color(0xFF1A1A1A)
    /**
     * The three lcd colors form one panel group, so changing the background may require adjusting
     * lcdText to stay readable.
     */
    val lcdBg       = Color(0xFF17201A)
    val lcdLine     = Color(0xFF4A4A4A)
    val lcdText     = Color(0xFFCFEFA8)
    val pill        = Color(0xFF101010)
    val pillLine    = Color(0xFF3C3C3C)
}
