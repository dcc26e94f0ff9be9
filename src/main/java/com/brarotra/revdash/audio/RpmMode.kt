/*
 * Declares the two rpm modes, GEARED and THROTTLE.
 */
package com.brarotra.revdash.audio

enum class RpmMode { GEARED, THROTTLE }
