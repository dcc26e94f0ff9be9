package com.brarotra.revdash.tesla

// SessionInfo (signatures.proto).
class SessionInfo(
    val counter: Long,
    val publicKey: ByteArray,
    val epoch: ByteArray,
    val clockTime: Long,
    val status: Int,
) {
    companion object {
        const val STATUS_KEY_NOT_ON_WHITELIST = 1

        // Missing fields fall back to their defaults (empty byte arrays for
        // publicKey and epoch), so an empty SessionInfo still parses.
        fun parse(b: ByteArray): SessionInfo {
            val r = PbReader(b)
            // Field numbers 1 to 5 map to the constructor arguments in declaration order.
            return SessionInfo(
                r.long(1),
                r.bytes(2) ?: ByteArray(0),
                r.bytes(3) ?: ByteArray(0),
                r.long(4),
                r.int(5),
            )
        }
    }
}
