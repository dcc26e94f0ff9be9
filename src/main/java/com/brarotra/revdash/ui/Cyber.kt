/*
 * Holds fixed Compose colors for the Cyber look: text tones, a faint tone, four signal hues, white
 * and a pill fill.
 */
package com.brarotra.revdash.ui

import androidx.compose.ui.graphics.Color

// ── Cyber 팔레트 ────────────────────────
object Cyber {
    val text   = Color(0xFFF2F2F2)
    val dim    = Color(0xFF8E8E8E)
    val faint  = Color(0xFF2C2C2C)
    val yellow = Color(0xFFFFD21F)
    val green  = Color(0xFF2EDC5A)
    val red    = Color(0xFFFF3B30)
    val blue   = Color(0xFF4E8BD0)
    val white  = Color(0xFFFFFFFF)
    val pill   = Color(0xFF111111)
}
