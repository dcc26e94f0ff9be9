/*
 * Decodes a protobuf buffer eagerly in the constructor, grouping raw values by field number, then
 * answers typed lookups from that map. Varint and fixed-width values are kept as Long and
 * length-delimited ones as byte arrays, so a getter succeeds only when its type matches the wire
 * type seen. Nested messages are parsed only when msg is called. Malformed input throws
 * IllegalArgumentException during construction.
 */
package com.brarotra.revdash.tesla

/** Minimal protobuf reader: collects each field's values by field number;
 *  the getters return the last value seen. */
class PbReader(data: ByteArray) {
    private val fields = HashMap<Int, MutableList<Any>>()
    private var pos = 0
    init {
        while (pos < data.size) {
            val key = readVarint(data)
            val field = (key ushr 3).toInt()
            // The low three bits of the key are the wire type; the group types 3 and 4 are
            // rejected.
            when ((key and 7L).toInt()) {
                0 -> fields.getOrPut(field) { mutableListOf() }.add(readVarint(data))
                5 -> fields.getOrPut(field) { mutableListOf() }.add(readFixed(data, 4))
                1 -> fields.getOrPut(field) { mutableListOf() }.add(readFixed(data, 8))
                2 -> {
                    val len = readVarint(data).toInt()
                    // Catches a negative length, which toInt gives for a varint beyond Int range,
                    // and a length that runs past the buffer.
                    require(len >= 0 && pos + len <= data.size) { "truncated bytes" }
                    fields.getOrPut(field) { mutableListOf() }.add(data.copyOfRange(pos, pos + len))
                    pos += len
                }
                else -> throw IllegalArgumentException("unsupported wire type")
            }
        }
    }
    private fun readVarint(b: ByteArray): Long {
        var r = 0L; var shift = 0
        while (pos < b.size) {
            val x = b[pos++].toInt() and 0xff
            r = r or ((x and 0x7f).toLong() shl shift)
            if ((x and 0x80) == 0) return r
            shift += 7
            // Shifts 0 through 63 are allowed, so a varint may span at most ten bytes.
            if (shift > 63) throw IllegalArgumentException("varint too long")
        }
        throw IllegalArgumentException("truncated varint")
    }
    private fun readFixed(b: ByteArray, n: Int): Long {
        if (pos + n > b.size) throw IllegalArgumentException("truncated fixed")
        var r = 0L
        // Little-endian: byte i lands at bits i*8.
        for (i in 0 until n) r = r or ((b[pos + i].toLong() and 0xff) shl (i * 8))
        pos += n
        return r
    }
    fun has(field: Int) = fields.containsKey(field)
    /**
     * Returns def when the field is missing or its last value is a byte array.
     */
    fun long(field: Int, def: Long = 0L) = fields[field]?.lastOrNull() as? Long ?: def
    fun int(field: Int, def: Int = 0) = (fields[field]?.lastOrNull() as? Long)?.toInt() ?: def
    /**
     * Reinterprets the low 32 bits as IEEE float bits, e.g. a fixed32 of 0x3F800000 gives 1.0.
     */
    fun float(field: Int): Float? = (fields[field]?.lastOrNull() as? Long)?.let { Float.fromBits(it.toInt()) }
    fun bytes(field: Int): ByteArray? = fields[field]?.lastOrNull() as? ByteArray
    fun msg(field: Int): PbReader? = bytes(field)?.let { PbReader(it) }
}
