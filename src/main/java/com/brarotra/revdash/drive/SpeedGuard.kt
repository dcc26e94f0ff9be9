/*
 * Loads speed cameras from a binary stream (the ASCII tag RVCM, an int count, then per camera two
 * floats and two shorts, big-endian as DataInputStream reads them), buckets their indices into
 * 0.05° latitude/longitude cells, and on each update scans the 3×3 cells around the position for
 * the nearest camera within 700 m that passes the heading filters. The result and the over-limit
 * state go into volatile fields for readers on other threads.
 */
package com.brarotra.revdash.drive

import java.io.DataInputStream
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

/** 과속 단속 카메라 감지 — RVCM 카메라 목록을 로드해 격자로 색인하고 주행 중 근접 검사 */
class SpeedGuard {
    class Camera(val lat: Float, val lon: Float, val limit: Int, val dir: Int)
    class Near(val cam: Camera, val distM: Float)

    private var cams = arrayOf<Camera>()
    private val grid = HashMap<Long, IntArray>()  // key: (latIdx shl 32) or lonIdx

    @Volatile var near: Near? = null; private set
    @Volatile var over = false; private set
    @Volatile var overSince = 0.0; private set  // 과속 진입 시각
    private var lastOverAt = -100.0

    val count get() = cams.size

    fun load(input: InputStream) {
        DataInputStream(input.buffered(65536)).use { ds ->
            val magic = ByteArray(4).also { ds.readFully(it) }
            require(String(magic, Charsets.US_ASCII) == "RVCM") { "bad cams" }
            val n = ds.readInt()
            val list = ArrayList<Camera>(n)
            repeat(n) {
                val lat = ds.readFloat(); val lon = ds.readFloat()
                val limit = ds.readShort().toInt(); val dir = ds.readShort().toInt()
                list.add(Camera(lat, lon, limit, dir))
            }
            set(list)
        }
    }

    fun set(list: List<Camera>) {
        cams = list.toTypedArray()
        val g = HashMap<Long, ArrayList<Int>>()
        cams.forEachIndexed { i, c -> g.getOrPut(key(c.lat, c.lon)) { ArrayList() }.add(i) }
        grid.clear(); g.forEach { (k, v) -> grid[k] = v.toIntArray() }
    }

    /** 주행 틱마다 — 근접 카메라와 과속 여부 갱신. 빈 DB면 상태 클리어 */
    fun update(lat: Double, lon: Double, bearingDeg: Float, speedKmh: Float, t: Double) {
        if (cams.isEmpty()) { near = null; over = false; return }
        // toLong truncates toward zero, matching key(); e.g. latitude 37.56 gives 37.56/0.05 =
        // 751.2, so cell 751.
        val li = (lat / 0.05).toLong(); val oi = (lon / 0.05).toLong()
        val cosLat = cos(Math.toRadians(lat)).toFloat()
        var bestD = 1e9f; var bestCam: Camera? = null
        for (dLat in -1..1) for (dLon in -1..1) {
            val k = ((li + dLat) shl 32) or ((oi + dLon) and 0xFFFFFFFFL)
            for (i in grid[k] ?: continue) {
                val c = cams[i]
                // Flat-earth distance with 111320 m per degree and longitude scaled by cos(lat),
                // so 0.001° east at latitude 60° is about 56 m.
                val dn = ((c.lat - lat) * 111320.0).toFloat()
                val de = ((c.lon - lon) * 111320.0).toFloat() * cosLat
                val d = sqrt(dn * dn + de * de)
                // The >= test keeps the first camera found when distances tie.
                if (d > 700f || d >= bestD) continue
                // 방향 필터: 헤딩이 있고 25m보다 멀 때만
                if (!bearingDeg.isNaN() && d > 25f) {
                    val brg = Math.toDegrees(atan2(de.toDouble(), dn.toDouble())).toFloat()
                    val ad = angDiff(brg, bearingDeg)
                    if (ad > 45f) continue  // 진행 방향 앞쪽 ±45° 밖이면 제외
                    // Negative dir means the camera has no direction; a camera facing 55°–125°
                    // away from the heading on either side is skipped, while aligned and opposite
                    // ones pass.
                    if (c.dir >= 0 && angDiff(c.dir.toFloat(), bearingDeg) > 55f && angDiff(c.dir.toFloat(), bearingDeg) < 125f) continue  // 교차 방향은 제외
                }
                bestD = d; bestCam = c
            }
        }
        near = bestCam?.let { Near(it, bestD) }
        // Over needs speed more than 2 km/h above a positive limit, e.g. above 52 for limit 50.
        val nowOver = bestCam != null && bestCam.limit > 0 && speedKmh > bestCam.limit + 2f
        if (nowOver && !over) overSince = t
        if (nowOver) lastOverAt = t
        over = nowOver
    }

    /** 데모/프리뷰용 — 지정 상태를 그대로 주입 */
    fun demo(n: Near?, isOver: Boolean, t: Double) {
        near = n
        if (isOver && !over) overSince = t
        over = isOver
    }

    /**
     * Smallest angle between two headings, 0–180; e.g. 350 and 10 give 20.
     */
    private fun angDiff(a: Float, b: Float): Float { val d = abs(a - b) % 360f; return if (d > 180f) 360f - d else d }
    private fun key(lat: Float, lon: Float): Long {
        val li = (lat / 0.05f).toLong(); val oi = (lon / 0.05f).toLong()
        return (li shl 32) or (oi and 0xFFFFFFFFL)
    }
}
