/*
 * A fixed set of Shot voices. free hands out an idle voice or, when all are busy, steals the one
 * with the fewest bank positions left. mix sums the active voices per sample.
 */
package com.brarotra.revdash.audio

class ShotPool(n: Int) {
    val shots = Array(n) { Shot() }
    fun free(): Shot {
        shots.firstOrNull { !it.on }?.let { return it }
        return shots.minByOrNull { it.end - it.pos }!!          // воровство того, кто ближе к концу
    }
    fun mix(): Float { var s = 0f; for (sh in shots) if (sh.on) s += sh.next(); return s }
    val active: Int get() = shots.count { it.on }
}
