/*
 * Downloads the pack files listed in a remote manifest into files/packs and exposes progress as
 * Compose state. sync runs doSync on a daemon thread. doSync compares the remote and local
 * manifests, fetches only the files that need it, unmasks each one, checks it against the
 * manifest's SHA-256 and size, and writes it through a .part file. The local manifest is written
 * only after every file passes, so an interrupted run still looks incomplete to needsDownload and
 * to the next sync.
 */
package com.brarotra.revdash.res

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import com.brarotra.revdash.net.server
import org.json.JSONObject

/**
 * 로컬 리소스 팩 다운로더. 팩 바이트는 마스킹된 채로 배포되며,
 * 앱은 수신 후 unmask 하고 매니페스트의 SHA-256·크기로 검증해서 쓴다.
 */
object ResourcePack {
    val BASE get() = server("https://api.example/wp-content/themes/revdash/downloads/packs/")

    private const val SECRET = "PACK_MASK_SECRET"

    enum class State { IDLE, CHECKING, DOWNLOADING, DONE, FAILED }

    /**
     * These properties are Compose snapshot state written from the download thread, so UI that
     * reads them recomposes as the sync advances.
     */
    var state: State by mutableStateOf(State.IDLE); private set
    /** 총 바이트 중 완료 비율 0f..1f */
    var progress: Float by mutableStateOf(0f); private set
    var doneBytes: Long by mutableStateOf(0L); private set
    var totalBytes: Long by mutableStateOf(0L); private set
    var error: String? by mutableStateOf(null); private set

    @Volatile private var running = false

    fun dir(context: Context): File = File(context.filesDir, "packs").apply { mkdirs() }

    fun open(context: Context, name: String): InputStream? {
        val f = File(dir(context), name)
        // A zero-length file is treated the same as a missing one.
        return if (f.exists() && f.length() > 0) f.inputStream() else null
    }

    /** 로컬 매니페스트가 없거나 읽을 수 없거나, 파일이 없거나 크기가 다르면 true */
    fun needsDownload(context: Context): Boolean {
        val dir = dir(context)
        val localMan = File(dir, "manifest.json")
        if (!localMan.exists()) return true
        return runCatching {
            val files = JSONObject(localMan.readText()).getJSONArray("files")
            (0 until files.length()).any {
                val f = files.getJSONObject(it)
                File(dir, f.getString("name")).let { p -> !p.exists() || p.length() != f.getLong("size") }
            }
        }.getOrDefault(true)
    }

    fun sync(context: Context, force: Boolean = false, onDone: (Boolean) -> Unit = {}) {
        // A second call while a sync is running returns at once and never calls its onDone.
        if (running) return
        running = true
        Thread {
            // Any exception from doSync, including a corrupt file, sets error and FAILED and
            // reports false; onDone runs on the worker thread, not on the caller's.
            val ok = runCatching { doSync(context.applicationContext, force) }
                .onFailure { error = it.message ?: it.toString(); state = State.FAILED }
                .getOrDefault(false)
            running = false
            onDone(ok)
        }.apply { isDaemon = true }.start()
    }

    private fun doSync(context: Context, force: Boolean): Boolean {
        state = State.CHECKING
        error = null
        val dir = dir(context)
        val remote = JSONObject(String(fetch(BASE + "manifest.json?t=" + System.currentTimeMillis())))
        val localMan = File(dir, "manifest.json")
        // A missing or unreadable local manifest gives version -1, which differs from every remote
        // version except -1 and so selects every file.
        val localVer = runCatching { JSONObject(localMan.readText()).getInt("version") }.getOrDefault(-1)
        val remoteFiles = remote.getJSONArray("files")

        // 받아야 할 것만 고른다 (강제, 버전 변경, 누락 또는 크기 불일치)
        val todo = (0 until remoteFiles.length()).map { remoteFiles.getJSONObject(it) }
            .filter {
                val f = File(dir, it.getString("name"))
                force || localVer != remote.getInt("version") ||
                    !f.exists() || f.length() != it.getLong("size")
            }
        if (todo.isEmpty()) {
            // Even when nothing is fetched, the remote manifest replaces the local one and the
            // state goes straight to DONE without touching totalBytes.
            localMan.writeText(remote.toString())
            state = State.DONE; progress = 1f; return true
        }

        // Progress is measured against the manifest sizes of the selected files. For example,
        // files of 40 and 60 bytes give totalBytes 100, and progress is 0.4 after the first one.
        totalBytes = todo.sumOf { it.getLong("size") }
        doneBytes = 0
        progress = 0f
        state = State.DOWNLOADING
        for (f in todo) {
            val name = f.getString("name")
            val target = within(dir, name)
            val tmp = within(dir, "$name.part")
            // Each entry is requested with .bin replaced by .rvp in its name. The listener adds
            // every chunk read to doneBytes and clamps progress to 0..1, keeping it at 0 when
            // totalBytes is 0.
            val bytes = fetch(BASE + name.replace(".bin", ".rvp"), onChunk = { n ->
                doneBytes = doneBytes.coerceAtLeast(0) + n
                progress = if (totalBytes > 0) (doneBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
            })
            val plain = unmask(name, bytes)
            val sha = MessageDigest.getInstance("SHA-256").digest(plain)
                .joinToString("") { "%02x".format(it) }
            // The digest is compared as lowercase hex, so the manifest's sha256 must be lowercase.
            // A mismatch aborts the whole sync before this file is written.
            if (sha != f.getString("sha256") || plain.size.toLong() != f.getLong("size"))
                throw IllegalStateException("corrupt $name")
            tmp.writeBytes(plain)
            // If renaming the .part file over the target fails, the bytes are written straight to
            // the target and the temporary file is removed.
            if (!tmp.renameTo(target)) { target.writeBytes(plain); tmp.delete() }
        }
        // 모든 파일이 유효해진 뒤에만 매니페스트 커밋 (부분 성공 방지)
        localMan.writeText(remote.toString())
        state = State.DONE; progress = 1f
        return true
    }

    /**
     * Canonicalises both paths and rejects any name that resolves outside dir, such as one using
     * ../ or an absolute path. dir itself is also rejected, because a separator must follow its
     * path.
     */
    private fun within(dir: File, name: String): File {
        val base = dir.canonicalFile
        val f = File(base, name).canonicalFile
        if (!f.path.startsWith(base.path + File.separator)) throw IllegalStateException("invalid name $name")
        return f
    }

    private fun fetch(url: String, onChunk: ((Int) -> Unit)? = null): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("User-Agent", "RevDash-Android")
        }
        return try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode} $url")
            // Pre-sizes the buffer to the Content-Length, or to 64 KiB when the length is smaller
            // or unknown (-1).
            val out = ByteArrayOutputStream(maxOf(conn.contentLength, 65536))
            val buf = ByteArray(65536)
            conn.inputStream.use { ins ->
                var n: Int
                while (ins.read(buf).also { n = it } >= 0) {
                    out.write(buf, 0, n)
                    onChunk?.invoke(n)
                }
            }
            out.toByteArray()
        } finally {
            conn.disconnect()
        }
    }

    /** keystream 블록 i = SHA256(secret + name + be32(i)) 와 XOR 해서 마스킹을 푼다 */
    internal fun unmask(name: String, data: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        val out = ByteArray(data.size)
        val secret = (SECRET + name).toByteArray()
        var i = 0
        while (i < data.size) {
            sha.reset()
            sha.update(secret)
            // The counter is the block index i/32 written big-endian, so bytes 64..95 use block 2,
            // encoded as 00 00 00 02.
            sha.update(byteArrayOf((i / 32 ushr 24).toByte(), (i / 32 ushr 16).toByte(), (i / 32 ushr 8).toByte(), (i / 32).toByte()))
            val ks = sha.digest()
            // The last block may be shorter than 32 bytes; only that many keystream bytes are
            // used, so the output is as long as the input.
            val n = minOf(32, data.size - i)
            for (j in 0 until n) out[i + j] = (data[i + j].toInt() xor ks[j].toInt()).toByte()
            i += 32
        }
        return out
    }
}
