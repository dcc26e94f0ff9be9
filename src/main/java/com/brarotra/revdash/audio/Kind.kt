/*
 * Declares fifteen named kind constants in a fixed order.
 */
package com.brarotra.revdash.audio

enum class Kind { COMBUSTION, EV_GT, FORMULA_E, VVVF, WARP, JET, UFO, CAT, FART, BURP, SHIP, BABBLE, SYNTH80, MOUTH, FROG }
