package com.brarotra.revdash

import com.brarotra.revdash.tesla.Opening
import com.brarotra.revdash.tesla.Tires
import com.brarotra.revdash.tesla.VehicleStatus
import com.brarotra.revdash.ui.Lang
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Pressure formatter in the desired unit: psi when [Lang.usePsi] is set,
 * otherwise bar.
 */
fun tirePressure(bar: Float, lang: Lang): String =
    if (lang.usePsi) "${(bar * 14.5038f).roundToInt()} psi"
    else String.format(Locale.US, "%.1f bar", bar)

/**
 * Derive status alerts from the vehicle data: low/hard tyres,
 * window/door left open while driving, battery low.
 */
fun carAlerts(s: VehicleStatus, moving: Boolean, lang: Lang): List<CarAlert> {
    val out = mutableListOf<CarAlert>()
    s.tires?.let { t ->
        for (i in 0..3) {
            val bar = t.bar.getOrNull(i)
            // A missing reading gives empty pressure text.
            val pres = bar?.let { tirePressure(it, lang) } ?: ""
            when {
                // Hard is checked first, so a wheel gets at most one alert and hard wins over low.
                t.hard.getOrNull(i) == true ->
                    out += CarAlert("tire$i", AlertLevel.BAD,
                        lang.tireHard(lang.wheel(i), pres))
                t.soft.getOrNull(i) == true || isLow(t, i) ->
                    out += CarAlert("tire$i", AlertLevel.WARN,
                        lang.tireLow(lang.wheel(i), pres))
            }
        }
    }
    val openSet: Set<Opening> = s.open ?: emptySet()
    if (moving && openSet.isNotEmpty()) {
        out += CarAlert("open", AlertLevel.BAD,
            lang.openWhileDriving(openSet.joinToString(", ") { lang.opening(it) }))
    }
    s.batteryPct?.let { pct ->
        if (pct <= 10 && !s.charging)
            out += CarAlert("battery", AlertLevel.WARN,
                lang.batteryLow(pct, s.rangeKm?.let { "${it.roundToInt()} km" } ?: ""))
    }
    // Ascending order puts false before true, so descending puts BAD alerts first; the sort is
    // stable, so tyres keep wheel order.
    return out.sortedByDescending { it.level == AlertLevel.BAD }
}

/** Tyre pressure below 85 % of the recommended pressure */
private fun isLow(t: Tires, i: Int): Boolean {
    val bar = t.bar.getOrNull(i) ?: return false
    // Indices 0 and 1 are front wheels, 2 and 3 rear.
    val rec = if (i < 2) t.recFront else t.recRear
    // Needs a recommended pressure above 0.5 bar; with 2.9 the threshold is 2.465, so 2.3 counts
    // as low.
    return rec != null && rec > 0.5f && bar < rec * 0.85f
}

/**
 * Demo data derived from the [DashFrame]: battery draining and range
 * shrinking with the distance; the third tyre reads soft between 15 and
 * 30 s of trip time.
 */
fun demoStatus(f: DashFrame): VehicleStatus {
    val lowRr = f.tripSec in 15f..30f
    val bar = listOf(2.9f, 2.9f, if (lowRr) 2.3f else 2.9f, 2.9f)
    val t = Tires(
        bar,
        List(4) { false },
        List(4) { it == 2 && lowRr },
        2.9f,
        2.9f,
    )
    return VehicleStatus(
        tires = t,
        batteryPct = (78f - f.distanceKm * 0.20f).roundToInt(),
        rangeKm = 412f - f.distanceKm,
        open = emptySet(),
        windowsOpen = 0,
        locked = true,
        insideC = 22f,
        outsideC = 18f,
    )
}
