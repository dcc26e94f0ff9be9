package com.brarotra.revdash.tesla

// A navigation destination with its arrival projections. All projections are optional.
class RouteInfo(
    val destination: String,
    val minutesToArrival: Float?,    // ETA
    val kmToArrival: Float?,         // remaining distance
    val trafficDelayMin: Float?,
    val energyAtArrival: Float?,
)
