package com.brarotra.revdash.tesla

// Status read request ids and their reply ids.
enum class StatusKind(val request: Int, val response: Int) {
    TIRES(14, 19),
    CHARGE(2, 3),
    CLOSURES(8, 9),
    /**
     * Ids overlap across kinds: CLIMATE's request 3 equals CHARGE's response.
     */
    CLIMATE(3, 4),
}
