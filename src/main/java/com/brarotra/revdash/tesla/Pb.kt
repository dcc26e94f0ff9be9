package com.brarotra.revdash.tesla

/** Build a protobuf message with [PbWriter]. */
fun pb(block: PbWriter.() -> Unit): ByteArray = PbWriter().apply(block).toByteArray()
