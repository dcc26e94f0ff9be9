/*
 * Declares a closed set of five category constants, with no fields or behaviour attached.
 */
package com.brarotra.revdash.audio

enum class Category { SUPERCAR, EV, SPACE, CLASSIC, FUN }
