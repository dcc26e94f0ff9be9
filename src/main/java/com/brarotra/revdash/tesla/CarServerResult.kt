package com.brarotra.revdash.tesla

/** Result of a car_server drive-state read; [status] is only set when requested. */
class CarServerResult(
    val ok: Boolean,
    val reason: String?,
    val drive: DriveState?,
    val status: VehicleStatus? = null,
)
