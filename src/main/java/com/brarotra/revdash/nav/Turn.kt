package com.brarotra.revdash.nav

/** 내비 안내의 기동 종류. */
enum class Turn { STRAIGHT, LEFT, RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT, UTURN, EXIT, ARRIVE }
