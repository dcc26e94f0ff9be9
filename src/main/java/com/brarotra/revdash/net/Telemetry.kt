/*
 * Collects diagnostic JSON samples in a bounded in-memory queue and uploads them in batches.
 * record appends to the shared queue. flush snapshots and clears the queue, then posts the batch
 * from a daemon thread along with a per-install device ID and build details. When the upload does
 * not succeed, the batch goes back to the front of the queue.
 */
package com.brarotra.revdash.net

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 연결 진단 샘플 수집기.
 *
 * 샘플을 최대 300개까지 큐에 모아 두었다가 flush 시 수집 엔드포인트로 한 번에 전송한다.
 */
object Telemetry {
    val URL get() = server("https://api.example/wp-content/themes/revdash/telemetry.php")
    private const val TOKEN = "TELEMETRY_TOKEN"

    private val queue = ArrayList<JSONObject>()
    @Volatile private var sending = false

    fun record(sample: JSONObject) {
        synchronized(queue) {
            queue.add(sample)
            // Keeps at most 300 samples by dropping the oldest, so a 301st record removes index 0.
            while (queue.size > 300) queue.removeAt(0)
        }
    }

    /** 큐를 비우며 백그라운드로 POST (실패 시 큐에 되돌림). */
    fun flush(context: Context) {
        // Returns early while an earlier upload thread is still running, which leaves the samples
        // queued for the next flush.
        if (sending) return
        val batch: List<JSONObject>
        synchronized(queue) {
            if (queue.isEmpty()) return
            batch = ArrayList(queue)
            queue.clear()
        }
        sending = true
        Thread {
            try {
                val prefs = context.getSharedPreferences("revdash", Context.MODE_PRIVATE)
                // The device ID is generated once and stored in the revdash preferences, so later
                // batches reuse the same value.
                var device = prefs.getString("deviceId", null)
                if (device == null) {
                    device = UUID.randomUUID().toString()
                    prefs.edit().putString("deviceId", device).apply()
                }
                val body = JSONObject()
                    .put("token", TOKEN)
                    .put("device", device)
                    .put("app", "1.4.11")
                    .put("model", Build.MODEL)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("samples", JSONArray(batch))
                val conn = (java.net.URL(URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "RevDash-Android")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // Only HTTP 200 counts as delivered; any other status requeues the batch ahead of
                // newer samples.
                val ok = conn.responseCode == 200
                conn.disconnect()
                if (!ok) synchronized(queue) { queue.addAll(0, batch) }
            } catch (e: Exception) {
                synchronized(queue) {
                    queue.addAll(0, batch)
                    // An exception also requeues the batch, then trims to 300; the oldest entries
                    // go first, so the restored batch is dropped before samples recorded during
                    // the upload.
                    while (queue.size > 300) queue.removeAt(0)
                }
            } finally {
                sending = false
            }
        }.apply { isDaemon = true; start() }
    }
}
