/*
 * Integer role codes named as constants; other values have no name here.
 */
package com.brarotra.revdash.tesla

object Role {
    const val OWNER = 2
    const val DRIVER = 3
    const val VEHICLE_MONITOR = 5
}
