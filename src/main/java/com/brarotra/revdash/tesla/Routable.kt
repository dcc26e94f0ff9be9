/*
 * Decodes the raw bytes once through a shared PbReader into eagerly set properties; a field
 * reached through an absent nested message becomes null or 0.
 */
package com.brarotra.revdash.tesla

// Parsed RoutableMessage: routing, payload and signature fields.
class Routable(raw: ByteArray) {
    private val r = PbReader(raw)

    val fromDomain: Int = r.msg(7)?.int(1) ?: 0

    // to_destination(6) -> routing_address(2)
    val toAddress: ByteArray? = r.msg(6)?.bytes(2)

    val payload: ByteArray? = r.bytes(10)

    val sessionInfo: ByteArray? = r.bytes(15)

    val requestUuid: ByteArray? = r.bytes(50)

    // flags bitmask.
    val flags: Long = r.long(52)

    // ---- reply fields ----
    val operationStatus: Int = r.msg(12)?.int(1) ?: 0
    val fault: Int = r.msg(12)?.int(2) ?: 0
    private val sig: PbReader? = r.msg(13)
    val sessionInfoTag: ByteArray? = sig?.msg(6)?.bytes(1)
    val gcmResponse: GcmResponse? = sig?.msg(9)?.let {
        // An absent field 9 leaves gcmResponse null, but a present one with missing nonce or tag
        // gets empty arrays.
        GcmResponse(it.bytes(1) ?: ByteArray(0), it.long(2), it.bytes(3) ?: ByteArray(0))
    }

    class GcmResponse(val nonce: ByteArray, val counter: Long, val tag: ByteArray)
}
