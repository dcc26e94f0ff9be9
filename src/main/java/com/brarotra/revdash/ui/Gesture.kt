package com.brarotra.revdash.ui

// 제스처 종류.
enum class Gesture { SWIPE_H, SWIPE_V, HOLD, TAP }
