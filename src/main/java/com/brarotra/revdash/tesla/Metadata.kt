package com.brarotra.revdash.tesla

import java.io.ByteArrayOutputStream

/** Builder for the TLV metadata packet: a run of `tag(1B) | len(1B) | value`
 *  records in ascending tag order, terminated by 0xFF in [serialize]. */
class Metadata {
    private val out = ByteArrayOutputStream()
    private var last = -1
    fun add(tag: Int, value: ByteArray): Metadata {
        // An equal tag passes this check, so a tag may repeat; only a lower tag is rejected.
        require(tag >= last) { "metadata out of order" }
        // The length field is one byte wide.
        require(value.size <= 255)
        last = tag
        out.write(tag); out.write(value.size); out.write(value)
        return this
    }
    /**
     * Only the low byte is kept, e.g. 300 is written as 44.
     */
    fun add(tag: Int, value: Int) = add(tag, byteArrayOf(value.toByte()))
    /**
     * Big-endian, e.g. 0x01020304 gives 01 02 03 04; bits above 32 are dropped.
     */
    fun addU32(tag: Int, v: Long) = add(tag, byteArrayOf(
        (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte()))
    fun serialize(): ByteArray = out.toByteArray() + Tag.END.toByte()
}
