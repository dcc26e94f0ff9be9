package com.brarotra.revdash.tesla

/** Body panel openings. */
enum class Opening { DRIVER_FRONT, DRIVER_REAR, PASSENGER_FRONT, PASSENGER_REAR, FRUNK, TRUNK }
