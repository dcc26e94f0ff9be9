package com.brarotra.revdash.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import com.brarotra.revdash.DashController

/** The store. */
@Composable
fun StoreScreen(c: DashController, activity: Activity) {
}
