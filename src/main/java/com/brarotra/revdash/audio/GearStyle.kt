/*
 * Declares five fixed gear styles, in ordinal order NUMBER, EV, WARP, JET, UFO.
 */
package com.brarotra.revdash.audio

enum class GearStyle { NUMBER, EV, WARP, JET, UFO }
