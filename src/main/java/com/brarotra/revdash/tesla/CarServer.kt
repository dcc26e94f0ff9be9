package com.brarotra.revdash.tesla

private const val KM_PER_MILE = 1.609344f

/** A drive-state reply: the result, the car's reason when it refused, and the drive state (5)
 *  when the car sent one. */
fun parseCarServerResponse(bytes: ByteArray): CarServerResult {
    val r = PbReader(bytes)
    return CarServerResult(ok(r), reason(r), r.msg(2)?.msg(5)?.let(::driveState))
}

/** A status read of [kind]; status is null when the reply has no section of that kind. */
fun parseStatusResponse(bytes: ByteArray, kind: StatusKind): CarServerResult {
    val r = PbReader(bytes)
    val s = r.msg(2)?.msg(kind.response)
    return CarServerResult(ok(r), reason(r), null, s?.let { section(it, kind) })
}

private fun ok(r: PbReader) = (r.msg(1)?.int(1) ?: 0) == 0

private fun reason(r: PbReader) = r.msg(1)?.msg(2)?.bytes(1)?.decodeToString()

private val GEARS = mapOf(2 to Shift.P, 3 to Shift.R, 4 to Shift.N, 5 to Shift.D)

private fun driveState(d: PbReader) = DriveState(
    speedMph = d.float(106) ?: if (d.has(102)) d.int(102).toFloat() else null,
    powerKw = if (d.has(103)) d.int(103) else null,
    // The shift message holds one empty field; its number is the gear.
    shift = d.msg(1)?.let { s -> GEARS.entries.firstOrNull { s.has(it.key) }?.value } ?: Shift.UNKNOWN,
    route = d.bytes(7)?.let {
        RouteInfo(it.decodeToString(), d.float(8), d.float(9)?.times(KM_PER_MILE), d.float(10), d.float(11))
    },
    // Hundredths of a mile.
    odometerKm = if (d.has(105)) d.long(105) / 100f * KM_PER_MILE else null,
)

private fun section(s: PbReader, kind: StatusKind) = when (kind) {
    StatusKind.TIRES -> VehicleStatus(tires = Tires((2..5).map { s.float(it) }, (10..13).map { s.int(it) != 0 },
        (14..17).map { s.int(it) != 0 }, s.float(18), s.float(19)))
    StatusKind.CHARGE -> VehicleStatus(batteryPct = s.int(114), rangeKm = s.float(111)?.times(KM_PER_MILE),
        charging = s.msg(1)?.has(5) == true)
    StatusKind.CLOSURES -> VehicleStatus(open = Opening.entries.filterIndexed { i, _ -> s.int(101 + i) != 0 }.toSet(),
        windowsOpen = (107..110).count { s.int(it) != 0 }, locked = s.int(113) != 0)
    StatusKind.CLIMATE -> VehicleStatus(insideC = s.float(101), outsideC = s.float(102))
}
