/*
 * Ties the lead camera binding to a Compose effect: disposing the effect unbinds
 * controller.leadCam.
 */
package com.brarotra.revdash.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brarotra.revdash.DashController

class LeadCameraDisposable(private val controller: DashController) : DisposableEffectResult {
    override fun dispose() { controller.leadCam.unbind() }
}
