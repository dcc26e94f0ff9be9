/*
 * Fixed price tiers; each carries its amount in krw as an Int.
 */
package com.brarotra.revdash.store

enum class Tier(val krw: Int) { T3900(3900), T4900(4900), T5900(5900), T7900(7900) }
