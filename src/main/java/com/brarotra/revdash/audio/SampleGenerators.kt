/*
 * Picks an entry index matching tag and not avoid from twelve random tries, else the first tag
 * match, else 0.
 */
package com.brarotra.revdash.audio

import java.util.Random

fun SampleBank.pick(rnd: Random, tag: Int = -1, avoid: Int = -1): Int {
    repeat(12) {
        val i = rnd.nextInt(count)
        if ((tag < 0 || this.tag[i] == tag) && i != avoid) return i
    }
    for (i in 0 until count) if (tag < 0 || this.tag[i] == tag) return i
    return 0
}
