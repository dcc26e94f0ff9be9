package com.brarotra.revdash.tesla

/** Universal Message domain IDs. */
object Domain {
    /**
     * These are fixed numbers, not ordinals; reordering the lines keeps the values.
     */
    const val VCSEC = 2
    const val INFOTAINMENT = 3
}
