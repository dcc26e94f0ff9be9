package com.brarotra.revdash.tesla

/**
 * The dashboard's tyre model: per-wheel pressures in bar with hard and soft
 * warning flags, plus the recommended front and rear pressures.
 */
data class Tires(
    val bar: List<Float?>,
    val hard: List<Boolean>,
    val soft: List<Boolean>,
    val recFront: Float?,
    val recRear: Float?,
)
