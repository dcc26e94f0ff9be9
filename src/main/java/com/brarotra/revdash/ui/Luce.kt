/*
 * Holds the palette's fixed ARGB colors as shared Compose Color values; every value is fully
 * opaque, since each one starts with FF.
 */
package com.brarotra.revdash.ui

import androidx.compose.ui.graphics.Color

/** Luce palette. */
object Luce {
    val ring = Color(0xFF3A3A3E)
    val cream = Color(0xFFEFE8DA)
    val creamDim = Color(0xFF8C877D)
    val tick = Color(0xFFD5CEC0)
    val tickDim = Color(0xFF55524C)
    val red = Color(0xFFD8352B)
    val regen = Color(0xFF4F8FC9)
    val hub = Color(0xFF2A2A2E)
    val hubRing = Color(0xFF6A6A70)
    val pill = Color(0xFF0E0E10)
    val pillLine = Color(0xFF2C2C31)
}
