/*
 * Builds one DashController per activity instance, shows it through the DashApp root and passes it
 * resume and pause. Permission requests all go through ask: when everything is already held, it
 * calls onGranted at once. Otherwise it asks the system, tagged with a request code. The result
 * comes back through onRequestPermissionsResult, which calls onGranted only when every permission
 * was granted. The request code then decides what starts: GPS, the Tesla connection, or the camera
 * flag that DashApp reads.
 */
package com.brarotra.revdash

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brarotra.revdash.ui.DashApp

/** The app's one screen: the dash controller and the root composable over it. */
class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent, so the composable and onResume, which follows onCreate,
     * always find it assigned.
     */
    lateinit var c: DashController
        private set

    /** Whether the lead camera may run; the root binds it only then. */
    var cameraGranted by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        c = DashController(this)
        // Read once at creation; after that only onGranted changes it, and only to true.
        cameraGranted = granted(Manifest.permission.CAMERA)
        setContent {
            DashApp(c, this, cameraGranted,
                onGpsBadge = { ask(LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) },
                onNeedBluetooth = { ask(BLUETOOTH, *bluetoothPermissions()) },
                onNeedCamera = { ask(CAMERA, Manifest.permission.CAMERA) })
        }
    }

    override fun onResume() {
        super.onResume()
        c.resume()
    }

    override fun onPause() {
        c.pause()
        super.onPause()
    }

    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** Asks for what is not granted yet; with all granted, goes straight on. */
    private fun ask(code: Int, vararg perms: String) {
        // For example, on API 31+ with BLUETOOTH_CONNECT held but BLUETOOTH_SCAN not, only
        // BLUETOOTH_SCAN is requested.
        val missing = perms.filterNot(::granted)
        if (missing.isEmpty()) onGranted(code) else requestPermissions(missing.toTypedArray(), code)
    }

    /** The same set that TeslaLink.hasPermission checks. */
    private fun bluetoothPermissions() = if (Build.VERSION.SDK_INT >= 31)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or a cancelled request with empty results, starts nothing; the user has to tap
        // again to ask again.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) onGranted(requestCode)
    }

    /** Starts what was waiting for the permission. */
    private fun onGranted(code: Int) {
        when (code) {
            LOCATION -> c.gps.start()
            BLUETOOTH -> c.tesla.connect()
            CAMERA -> cameraGranted = true
        }
    }

    private companion object {
        const val LOCATION = 1
        const val BLUETOOTH = 2
        const val CAMERA = 3
    }
}
