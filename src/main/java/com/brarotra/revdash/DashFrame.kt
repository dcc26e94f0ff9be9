package com.brarotra.revdash

import com.brarotra.revdash.nav.CamInfo
import com.brarotra.revdash.nav.NavStep

/**
 * One frame of dashboard data. Nullable values are absent when no reading
 * is available; [spectrum] is empty and [turns] is empty by default.
 */
data class DashFrame(
    val speedKmh: Float = 0f,
    val rpm: Float = 0f,
    val gear: String = "N",
    val load: Float = 0f,
    val accelG: Float = 0f,
    val maxKmh: Float = 0f,
    val distanceKm: Float = 0f,
    val stopped: Boolean = true,
    val limiter: Boolean = false,
    val powerKw: Float? = null,
    val estKw: Float = 0f,
    val odometerKm: Float? = null,
    val time: Float = 0f,
    val spectrum: FloatArray = FloatArray(0),
    val tripSec: Float = 0f,
    val stopSec: Float = 0f,
    val leadDistM: Float? = null,
    val leadLane: Float = 0f,
    val cam: CamInfo? = null,
    val turns: List<NavStep> = emptyList(),
)
