/*
 * Listens to the Android GPS provider and passes each fix's speed in m/s, with its
 * elapsed-realtime timestamp in seconds, to the onSample callback. It also exposes Compose state
 * for status, satellites used in the fix and accuracy. start registers location and
 * satellite-status callbacks on the main looper, stop removes them, and refresh re-derives the
 * status, dropping back from FIX to SEARCHING once fixes are 4 s old.
 */
package com.brarotra.revdash.drive

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class GpsSource(
    private val context: Context,
    private val onSample: (speedMps: Float, timeSec: Double) -> Unit,
) {
    private val locationManager = context.getSystemService(LocationManager::class.java)!!
    var state by mutableStateOf(GpsState.SEARCHING)
        private set
    var satellites by mutableIntStateOf(0)
        private set
    var accuracyM by mutableFloatStateOf(0f)
        private set
    /**
     * Written from main-thread callbacks; volatile so readers on other threads see the latest fix.
     */
    @Volatile var last: android.location.Location? = null
        private set
    /**
     * Wall-clock time of the last fix, used only for refresh's 4 s staleness check.
     */
    private var lastFixAt = 0L

    /**
     * Previous fix, used to derive speed when a fix carries none.
     */
    private var prev: android.location.Location? = null

    private val listener = object : LocationListener {

        @Deprecated("API 29 호환")
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) { }

        // Re-enabling the provider lets refresh move the status out of DISABLED.
        override fun onProviderEnabled(provider: String) { refresh() }

        override fun onProviderDisabled(provider: String) { state = GpsState.DISABLED }

        override fun onLocationChanged(loc: android.location.Location) {
            val t = loc.elapsedRealtimeNanos / 1e9
            val v = if (loc.hasSpeed()) loc.speed else run {
                val p = prev
                val gpsDt = p?.let { (loc.elapsedRealtimeNanos - it.elapsedRealtimeNanos) / 1e9f } ?: 0f
                // Without reported speed, distance over time between fixes is used, e.g. 5 m in
                // 0.5 s gives 10 m/s; the first such fix yields 0.
                if (p != null && gpsDt > 0f) p.distanceTo(loc) / gpsDt else 0f
            }
            prev = loc
            last = loc
            lastFixAt = System.currentTimeMillis()
            accuracyM = loc.accuracy
            state = GpsState.FIX
            onSample(v, t)
        }

    }


    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    private var started = false

    /**
     * Repeated calls do nothing once started; without permission it returns before registering, so
     * a call after the grant still registers. A disabled provider still gets registered so its
     * later enabling is heard.
     */
    fun start() {
        if (started) return
        if (!hasPermission()) {
            state = GpsState.NO_PERMISSION
            return
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            state = GpsState.DISABLED
        } else if (state != GpsState.FIX) state = GpsState.SEARCHING
        val l = Looper.getMainLooper()
        // Asks for updates every 100 ms with no minimum distance, delivered on the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 0f, listener, l)
        locationManager.registerGnssStatusCallback(gnss, Handler(l))
        started = true
    }

    fun stop() {
        if (!started) return
        locationManager.removeUpdates(listener)
        locationManager.unregisterGnssStatusCallback(gnss)
        started = false
    }

    /**
     * Only re-evaluates the status and registers nothing, so it can be called repeatedly, e.g. on
     * resume.
     */
    fun refresh() {
        if (!hasPermission()) {
            state = GpsState.NO_PERMISSION
            return
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            state = GpsState.DISABLED
            return
        }
        if (state == GpsState.FIX && System.currentTimeMillis() - lastFixAt > 4000L) state = GpsState.SEARCHING
        if (state == GpsState.DISABLED || state == GpsState.NO_PERMISSION) state = GpsState.SEARCHING
    }

    private val gnss = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var n = 0
            // Counts only satellites used in the fix, not every satellite visible.
            for (i in 0 until status.satelliteCount) if (status.usedInFix(i)) n++
            satellites = n
        }
    }
}
