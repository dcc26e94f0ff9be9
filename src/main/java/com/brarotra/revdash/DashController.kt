package com.brarotra.revdash

/** Empfindlichkeitsstufen, zyklisch durchgeschaltet. */
val SENSITIVITY = floatArrayOf(0.6f, 1.0f, 1.7f)
