/*
 * Enumerates gear selector positions; UNKNOWN is declared first, so its ordinal is 0.
 */
package com.brarotra.revdash.tesla

enum class Shift { UNKNOWN, P, R, N, D }
