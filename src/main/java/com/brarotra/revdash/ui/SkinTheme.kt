package com.brarotra.revdash.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** 계기가 화면에 그리는 색·글꼴 묶음. */
class SkinTheme(
    val pill: Color,       // 알약의 채움
    val pillLine: Color,   // 알약의 테두리
    val text: Color,       // 중요한 글씨
    val textDim: Color,    // 보조 글씨
    val font: FontFamily,
    val ok: Color = Color(0xFF3DDC84),    // 안전 (녹색)
    val warn: Color = Color(0xFFFFB020),  // 경고 (주황)
    val bad: Color = Color(0xFFD8352B),   // 위험 (빨강)
) {
    /**
     * This is not a constructor parameter, so every skin gets a black screen bottom and no skin
     * can change it.
     */
    val bgBottom: Color = Color.Black     // 화면 바닥
}
