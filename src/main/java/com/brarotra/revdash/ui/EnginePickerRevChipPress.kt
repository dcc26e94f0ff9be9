package com.brarotra.revdash.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.brarotra.revdash.DashController

private class EnginePickerRevChipPress(
    private val enabled: Boolean,
    private val controller: DashController,
    private val pressed: MutableState<Boolean>,
) {
    suspend fun PressGestureScope.press(offset: Offset) {
        // A disabled chip ignores the press without changing any state.
        if (!enabled) return
        pressed.value = true
        controller.setRevButton(true)
        // This returns on release or cancel, so both flags below are always cleared after a press.
        tryAwaitRelease()
        pressed.value = false
        controller.setRevButton(false)
    }

}
