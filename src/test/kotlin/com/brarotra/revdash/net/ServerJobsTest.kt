/*
 * Runs the three server-facing jobs against a StandInServer on a local port: pack sync through
 * ResourcePack, the detector model download through LeadCarDetector, and telemetry upload through
 * Telemetry. Each test gets its own temp folder whose packs and models subfolders the server
 * serves. The revdash.server system property points the app's code at the server. Tests point it
 * at a closed port to force failures, then back. Background work has no callback here, so tests
 * wait on latches or poll with a deadline.
 */
package com.brarotra.revdash.net

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.brarotra.revdash.DashController
import com.brarotra.revdash.audio.SampleBank
import com.brarotra.revdash.audio.SampleBanks
import com.brarotra.revdash.res.ResourcePack
import com.brarotra.revdash.standin.StandInServer
import com.brarotra.revdash.vision.LeadCarDetector
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The three jobs that talk to the app's server, run against the stand-in server on a free port. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets a fresh folder, deleted in stop.
     */
    private val root = Files.createTempDirectory("site").toFile()
    private val log = File(root, "telemetry.log")
    private lateinit var server: StandInServer

    @Before
    fun start() {
        File(root, "packs").mkdirs()
        server = StandInServer(root, log).start()
        // System properties are JVM-wide; stop clears this so no later test inherits this server's
        // URL.
        System.setProperty("revdash.server", server.url)
    }

    @After
    fun stop() {
        System.clearProperty("revdash.server")
        server.stop()
        root.deleteRecursively()
    }

    /**
     * Blocks until ResourcePack calls back; the latch's countDown and await make the callback's
     * write to ok visible here.
     */
    private fun sync(force: Boolean = true): Boolean {
        val done = CountDownLatch(1)
        var ok = false
        ResourcePack.sync(app, force) { ok = it; done.countDown() }
        // A timeout fails the test instead of returning the unset false.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return ok
    }

    @Test
    fun syncBringsABankThatTheSoundThenUses() {
        // An RVDS events bank: one clip of 100 samples, tag 0.
        val bank = ByteArrayOutputStream().also { b ->
            DataOutputStream(b).run {
                // Header fields, then the clip table, written big-endian by DataOutputStream.
                writeBytes("RVDS"); writeInt(SampleBank.EVENTS); writeInt(22050)
                writeInt(1); writeInt(0); writeInt(100); writeInt(0)
                // The 100 samples rise 0, 100 … 9900, all within a short's range.
                writeInt(100); repeat(100) { writeShort(it * 100) }
            }
        }.toByteArray()
        File(root, "packs/burp.bin").writeBytes(bank)
        // The controller syncs at start, as the packs are missing, then reloads the banks.
        DashController(app)
        // The controller's sync and bank reload run in the background, so this polls every 50 ms
        // for up to 20 s.
        val until = System.currentTimeMillis() + 20_000
        while (!SampleBanks.has("burp") && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(ResourcePack.State.DONE, ResourcePack.state)
        assertTrue(File(ResourcePack.dir(app), "burp.bin").readBytes().contentEquals(bank))
        assertEquals(100, SampleBanks.get("burp")?.len?.single())
    }

    @Test
    fun packWhoseHashDoesNotMatchFailsTheSync() {
        // Bytes 0 to 255 and then, wrapping in toByte, 0 to 43.
        File(root, "packs/cams.bin").writeBytes(ByteArray(300) { it.toByte() })
        // The first sync succeeds and writes a manifest, saved below for comparison.
        assertTrue(sync())
        val manifest = File(ResourcePack.dir(app), "manifest.json").readText()
        // The served bytes now differ from the manifest's hash.
        server.http.createContext(URI_PACKS + "cams.rvp") { ex ->
            ex.sendResponseHeaders(200, 300); ex.responseBody.use { it.write(ByteArray(300)) }
        }
        // The second sync gets 300 zero bytes, the same size but a different hash.
        assertFalse(sync())
        assertEquals(ResourcePack.State.FAILED, ResourcePack.state)
        // A failed sync leaves the earlier manifest as it was.
        assertEquals(manifest, File(ResourcePack.dir(app), "manifest.json").readText())
    }

    @Test
    fun modelDownloadLeavesTheModelReady() {
        File(root, "models").mkdirs()
        File(root, "models/efficientdet_lite0.tflite").writeBytes(ByteArray(1_000_001))
        val detector = LeadCarDetector(app)
        // Counts both callbacks; the await fails unless both callers are answered.
        val done = CountDownLatch(2)
        detector.ensureModel { done.countDown() }
        // A second caller while the download runs is called back too.
        detector.ensureModel { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertEquals(LeadCarDetector.Model.READY, detector.model)
        // The camera stays off when unbind comes before the camera provider's answer to bind.
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
        // The owner has never left INITIALIZED, and unbind runs before the main looper delivers
        // the provider's answer.
        detector.bind(owner); detector.unbind()
        // Runs that queued answer; the detector must stay inactive.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(detector.active)
    }

    @Test
    fun telemetryArrivesAndARefusedBatchStaysQueued() {
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so connections are refused.
        val dead = ServerSocket(0).use { it.localPort }
        System.setProperty("revdash.server", "http://127.0.0.1:$dead")
        Telemetry.record(JSONObject().put("kmh", 87))
        Telemetry.flush(app)
        // Gives the refused upload time to fail while the sample stays queued.
        Thread.sleep(500)
        System.setProperty("revdash.server", server.url)
        val until = System.currentTimeMillis() + 10_000
        // Flushes every 100 ms until the server has logged a batch, for up to 10 s.
        while (!log.exists() && System.currentTimeMillis() < until) { Telemetry.flush(app); Thread.sleep(100) }
        // single() fails unless the log holds exactly one batch line.
        val batch = JSONObject(log.readLines().single())
        assertEquals(87, batch.getJSONArray("samples").getJSONObject(0).getInt("kmh"))
    }

    private companion object {
        /**
         * The path part of ResourcePack.BASE, so the override above sits where the app fetches
         * packs.
         */
        val URI_PACKS: String get() = java.net.URI(ResourcePack.BASE).path
    }
}
