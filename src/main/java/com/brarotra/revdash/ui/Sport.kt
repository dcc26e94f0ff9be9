package com.brarotra.revdash.ui

import androidx.compose.ui.graphics.Color

/** 스포츠 스킨의 팔레트 — 색들을 한 곳에 모아 두었다. */
object Sport {
    val white      = Color(0xFFF4F4F4)   // 주 글씨
    val dim        = Color(0xFF8A8A8E)   // 보조 글씨
    val fill       = Color(0xFF45484E)   // 채움
    val faint      = Color(0xFF15161A)   // 흐린 트랙
    val amber      = Color(0xFFFFA436)   // 주의
    val red        = Color(0xFFE5392E)   // 위험
    val redFaint   = Color(0xFF3A1412)   // 경고 트랙
    /**
     * Skin.SPORT uses this as its pill outline. Its amber and red become the theme's warn and bad
     * colours.
     */
    val dot     = Color(0xFF3A3A3E)   // 점 눈금
    val road       = Color(0xFF5A5C62)   // 가상 차선
    val pill       = Color(0xFF111114)   // 계기 알약
}
