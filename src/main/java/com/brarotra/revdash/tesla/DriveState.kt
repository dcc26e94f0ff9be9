package com.brarotra.revdash.tesla

/** Vehicle drive state surfaced to the HUD. Nullable fields may be absent. */
class DriveState(
    val speedMph: Float?,
    val powerKw: Int?,
    val shift: Shift,
    val route: RouteInfo? = null,
    /** Odometer (km), when present. */
    val odometerKm: Float? = null,
)
