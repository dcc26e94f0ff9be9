/*
 * Appends protobuf fields to an in-memory buffer in call order; msg encodes a nested block with a
 * fresh writer and writes it as a length-delimited field.
 */
package com.brarotra.revdash.tesla

import java.io.ByteArrayOutputStream

/** Minimal protobuf writer for scalar, bytes and nested fields. */
class PbWriter {
    private val out = ByteArrayOutputStream()

    private fun varint(value: Long) {
        var v = value
        // Writes seven bits per byte, low group first, with the high bit set on all but the last;
        // e.g. 300 becomes 0xAC 0x02.
        while (v and 0x7FL.inv() != 0L) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }
    private fun tag(field: Int, wire: Int) = varint(((field shl 3) or wire).toLong())

    /**
     * Zero writes nothing, so the field is left out entirely.
     */
    fun uint(field: Int, v: Long)    { if (v != 0L) { tag(field, 0); varint(v) } }

    /** fixed32 (wire type 5), little-endian. */
    fun fixed32(field: Int, v: Long) {
        tag(field, 5)
        for (i in 0 until 4) out.write(((v ushr (i * 8)) and 0xFF).toInt())
    }
    fun bytes(field: Int, b: ByteArray) { tag(field, 2); varint(b.size.toLong()); out.write(b) }
    fun msg(field: Int, block: PbWriter.() -> Unit) = bytes(field, pb(block))
    fun toByteArray(): ByteArray = out.toByteArray()
}
