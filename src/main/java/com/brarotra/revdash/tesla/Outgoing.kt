package com.brarotra.revdash.tesla

/** An outgoing frame: its bytes, the request uuid, and the request hash, if any. */
class Outgoing(val bytes: ByteArray, val uuid: ByteArray, val requestHash: ByteArray?)
