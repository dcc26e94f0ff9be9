package com.brarotra.revdash.tesla

/**
 * What the car reported. A field is null when no value was read for it.
 */
data class VehicleStatus(
    val tires: Tires? = null,
    val batteryPct: Int? = null,
    val rangeKm: Float? = null,
    val charging: Boolean = false,
    val open: Set<Opening>? = null,
    val windowsOpen: Int? = null,
    val locked: Boolean? = null,
    val insideC: Float? = null,
    val outsideC: Float? = null,
) {
    /** Overlay [o] on this status: fields that [o] has win, null fields keep
     *  the value we already had. [charging] follows [o] only when [o] carries
     *  a battery reading. */
    fun merge(o: VehicleStatus) = VehicleStatus(
        tires = o.tires ?: tires,
        batteryPct = o.batteryPct ?: batteryPct,
        rangeKm = o.rangeKm ?: rangeKm,
        charging = if (o.batteryPct != null) o.charging else charging,
        open = o.open ?: open,
        windowsOpen = o.windowsOpen ?: windowsOpen,
        locked = o.locked ?: locked,
        insideC = o.insideC ?: insideC,
        outsideC = o.outsideC ?: outsideC,
    )
}
