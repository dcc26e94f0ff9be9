// Stand-in for the app's own server, which can't be had here: a plain HTTP server on this
// machine that answers the three jobs that talk to it, at the paths of the app's addresses
// (ResourcePack.BASE, LeadCarDetector.MODEL_URL, Telemetry.URL; see net/Server.kt for the
// revdash.server setting that points the app at it).
// - Sound packs: the plain files in <root>/packs, listed in a manifest.json computed from them
//   (name, size, sha256 and a version that changes with them), and each <name>.rvp served masked
//   the way ResourcePack unmasks it.
// - Other GETs, such as the lead-car model, are files of the folder tree under <root>.
// - Telemetry: each POSTed batch is appended as a line to the log file and answered 200.
// Start: mvn -q compile exec:java -Dexec.mainClass=com.brarotra.revdash.standin.StandInServerKt
//        -Dexec.args="stubs/server 8808 target/telemetry.log"
package com.brarotra.revdash.standin

import com.brarotra.revdash.net.Telemetry
import com.brarotra.revdash.res.ResourcePack
import com.brarotra.revdash.tesla.hex
import com.brarotra.revdash.tesla.sha256
import com.brarotra.revdash.vision.LeadCarDetector
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val root: File, private val telemetryLog: File, port: Int = 0) {
    val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    private val packs = File(root, "packs")
    private val packPath = URI(ResourcePack.BASE).path

    init {
        telemetryLog.absoluteFile.parentFile.mkdirs()
        http.createContext("/") { ex -> ex.use { answer(it) } }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" && path == URI(Telemetry.URL).path -> {
                val batch = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(this) { telemetryLog.appendText(batch.replace('\n', ' ') + "\n") }
                send(ex, 200, "ok".toByteArray())
            }
            ex.requestMethod != "GET" -> send(ex, 405, ByteArray(0))
            path == packPath + "manifest.json" -> send(ex, 200, manifest().toString().toByteArray())
            path.startsWith(packPath) && path.endsWith(".rvp") -> {
                val name = path.removePrefix(packPath).removeSuffix(".rvp") + ".bin"
                val f = File(packs, name)
                if (f.isFile && f.parentFile == packs) send(ex, 200, ResourcePack.unmask(name, f.readBytes()))
                else send(ex, 404, ByteArray(0))
            }
            else -> {
                val f = File(root, path).canonicalFile
                if (f.isFile && f.path.startsWith(root.canonicalPath + File.separator)) send(ex, 200, f.readBytes())
                else send(ex, 404, ByteArray(0))
            }
        }
    }

    /** The pack folder's plain files; the version is taken from their names and hashes. */
    private fun manifest(): JSONObject {
        val files = JSONArray()
        val all = MessageDigest.getInstance("SHA-256")
        for (f in packs.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".bin") }.sortedBy { it.name }) {
            val bytes = f.readBytes()
            val sha = sha256(bytes).hex()
            all.update((f.name + sha).toByteArray())
            files.put(JSONObject().put("name", f.name).put("size", bytes.size).put("sha256", sha))
        }
        val d = all.digest()
        val version = ((d[0].toInt() and 0x7f) shl 24) or ((d[1].toInt() and 0xff) shl 16) or
            ((d[2].toInt() and 0xff) shl 8) or (d[3].toInt() and 0xff)
        return JSONObject().put("version", version).put("files", files)
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}

/** Arguments: the data folder, the port (0 for a free one) and the telemetry log file. */
fun main(args: Array<String>) {
    val server = StandInServer(
        File(args.getOrElse(0) { "stubs/server" }),
        File(args.getOrElse(2) { "target/telemetry.log" }),
        args.getOrElse(1) { "8808" }.toInt(),
    ).start()
    println("stand-in server at ${server.url} (run the app with -Drevdash.server=${server.url})")
}
