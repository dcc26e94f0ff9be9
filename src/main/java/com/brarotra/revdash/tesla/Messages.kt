package com.brarotra.revdash.tesla

/** A routed message from [address] to [domain]: [body] between the routing and the uuid (51);
 *  the car echoes the uuid in 50. */
fun routable(domain: Int, address: ByteArray, uuid: ByteArray, flags: Long = 0,
             body: PbWriter.() -> Unit): ByteArray = pb {
    msg(6) { uint(1, domain.toLong()) }
    msg(7) { bytes(2, address) }
    body()
    bytes(51, uuid)
    uint(52, flags)
}

/** The handshake: asks [domain] for its session info for [key]; the uuid is also the challenge
 *  that the info's tag covers. */
fun sessionInfoRequest(domain: Int, address: ByteArray, key: ClientKey): Outgoing {
    val uuid = randomBytes(16)
    return Outgoing(routable(domain, address, uuid) { msg(14) { bytes(1, key.publicBytes) } }, uuid, null)
}

/** The bare request to put [publicKey] on the car's whitelist in [role]; the car adds it once its
 *  key card is tapped. */
fun addKeyRequest(publicKey: ByteArray, role: Int): ByteArray = pb {
    msg(1) {
        bytes(2, pb {
            msg(16) {
                msg(5) { msg(1) { bytes(1, publicKey) }; uint(4, role.toLong()) }
                msg(6) { uint(1, 7) }
            }
        })
        uint(3, 2)
    }
}

fun getDriveStateAction(): ByteArray = action(4)

fun getStatusAction(kind: StatusKind): ByteArray = action(kind.request)

private fun action(n: Int) = pb { msg(2) { msg(1) { msg(n) {} } } }
