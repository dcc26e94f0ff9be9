// The phone stand-in (a device, not rebuilt): runs MainActivity on Robolectric as a phone would, its
// screen the desktop window of androidx/activity/compose/SetContent.kt. Start: stubs/phone.sh.
// - Keeps Android's main looper and clock running in step with real time.
// - Taps Allow: each runtime permission the activity asks for that the manifest lists is granted,
//   and the activity gets its onRequestPermissionsResult.
// - Has an accelerometer; replays the drive file that `revdash.drive` names (CSV rows: time s,
//   lat, lon, speed m/s, bearing, ax, ay, az) as GPS fixes and accelerometer samples at their
//   times, counted from when the app first listens for GPS fixes.
// - Plays the app's audio (PhoneSpeaker) at real-time pace: to this machine's sound output when
//   there is one, and as a WAV file when `revdash.speaker` names one.
// - Switches Bluetooth on and puts the stand-in car (StandInCar) of the VIN `revdash.car` names in
//   range; starts the stand-in server (StandInServer) on stubs/server at a free port and points
//   `revdash.server` at it.
// - Is the user who switches RevDash on where the app opens the notification-access settings: the
//   activity pauses and stops, RevDash's NavListenerService is put in "enabled_notification_listeners",
//   created and connected (as Android binds an enabled listener), and the activity restarts and resumes.
// - Has a navigation app: from when the listener connects, it posts the prompts of the CSV file that
//   `revdash.nav` names (rows: time s, title, text) at their times, as the ongoing card of
//   com.google.android.apps.maps (one notification, each prompt replacing the last), and removes
//   the card 5 s after the last prompt.
// - Keeps the app's data (the folders of Context.getDataDir(): shared_prefs, files) in
//   target/phone-data between starts, as a phone keeps an installed app's, and beside it, in
//   phone.properties, the permissions allowed and the notification access given, which it binds
//   again at the start. The stand-in car keeps its own file there. Deleting the folder is a fresh
//   install.
// - Runs until the window closes or `revdash.seconds` have passed, then pauses, stops and destroys
//   the activity.
package com.brarotra.revdash.standin

import android.app.Activity
import android.app.Notification
import android.app.QueuedWork
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.brarotra.revdash.MainActivity
import com.brarotra.revdash.nav.NavListenerService
import com.brarotra.revdash.nav.NavMirror
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Properties
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSensor

fun main() {
    val result = JUnitCore.runClasses(Phone::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowSpeaker::class])
class Phone {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val data = File("target/phone-data")
        data.listFiles()?.filter { it.isDirectory }?.forEach { it.copyRecursively(File(app.dataDir, it.name), true) }
        val phoneFile = File(data, "phone.properties")
        val kept = Properties().apply { phoneFile.takeIf { it.exists() }?.reader()?.use(::load) }
        shadowOf(app).grantPermissions(*kept.getProperty("granted").orEmpty().split(',').filter { it.isNotEmpty() }.toTypedArray())
        kept.getProperty("listeners")?.let { Settings.Secure.putString(app.contentResolver, LISTENERS, it) }
        val server = StandInServer(File("stubs/server"), File("target/telemetry.log")).start()
        System.setProperty("revdash.server", server.url)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        System.getProperty("revdash.car")?.let { vin ->
            shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
            StandInCar.start(app, vin, File(data, "$vin.car"))
        }
        val drive = System.getProperty("revdash.drive")?.let { File(it).readLines() }.orEmpty()
            .map { row -> row.split(',').map { it.trim().toDoubleOrNull() } }
            .filter { it.size >= 8 && null !in it }.map { row -> row.map { it!! } }
        val prompts = System.getProperty("revdash.nav")?.let { File(it).readLines() }.orEmpty()
            .map { row -> row.split(',', limit = 3).map { it.trim() } }.filter { it.size == 3 && it[0].toDoubleOrNull() != null }
            .map { (at, title, text) -> Triple(at.toDouble(), title, text) }
        val speaker = Speaker(System.getProperty("revdash.speaker")?.let(::File))
        PhoneSpeaker.listeners += speaker
        val seconds = System.getProperty("revdash.seconds")?.toDouble() ?: Double.POSITIVE_INFINITY

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = activity.get()
        val startNs = System.nanoTime()
        var androidMs = 0L
        var answered: ShadowActivity.PermissionsRequest? = null
        var next = 0
        var driveAt = -1.0
        var nav: NavListenerService? = null
        var navAt = 0.0
        // Android binds a notification listener once it is enabled.
        fun bind(sec: Double) {
            if (nav != null || !NavMirror.isEnabled(app)) return
            nav = Robolectric.buildService(NavListenerService::class.java).create().get().apply { onListenerConnected() }
            navAt = sec
        }
        bind(0.0)
        var prompt = 0
        var card: StatusBarNotification? = null
        while (!a.isFinishing) {
            val sec = (System.nanoTime() - startNs) / 1e9
            if (sec > seconds) break
            shadowOf(a).lastRequestedPermission?.takeIf { it !== answered }?.let { answered = it; allow(a, it) }
            if (shadowOf(app).nextStartedActivity?.action == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) {
                activity.pause().stop()
                Settings.Secure.putString(app.contentResolver, LISTENERS, ComponentName(app, NavListenerService::class.java).flattenToString())
                bind(sec)
                activity.restart().start().resume()
            }
            nav?.let { listener ->
                while (prompt < prompts.size && prompts[prompt].first <= sec - navAt) {
                    val (_, title, text) = prompts[prompt++]
                    val n = Notification.Builder(app, "nav").setContentTitle(title).setContentText(text)
                        .setSmallIcon(android.R.drawable.ic_dialog_map).setOngoing(true).build()
                    card = StatusBarNotification(MAPS, MAPS, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
                    listener.onNotificationPosted(card)
                }
                if (card != null && prompt == prompts.size && sec - navAt >= prompts.last().first + 5) {
                    listener.onNotificationRemoved(card)
                    card = null
                }
            }
            if (driveAt < 0 && gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()) driveAt = sec
            while (driveAt >= 0 && next < drive.size && drive[next][0] <= sec - driveAt) {
                val (_, lat, lon, mps, bearing) = drive[next]
                val (ax, ay, az) = drive[next++].drop(5)
                gps.simulateLocation(
                    Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = lat; longitude = lon; speed = mps.toFloat(); this.bearing = bearing.toFloat()
                        accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    })
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(floatArrayOf(ax.toFloat(), ay.toFloat(), az.toFloat()))
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            }
            // Android's clock catches up with the real one; what fell due on the main looper runs.
            val realMs = (System.nanoTime() - startNs) / 1_000_000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(realMs - androidMs))
            androidMs = realMs
            Thread.sleep(16)
        }
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Android lets the app's pending SharedPreferences writes finish when an activity stops.
        QueuedWork.waitToFinish()
        app.dataDir.listFiles()?.filter { it.isDirectory }?.forEach {
            File(data, it.name).deleteRecursively()
            it.copyRecursively(File(data, it.name))
        }
        kept.setProperty("granted", listed(app).filter { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }.joinToString(","))
        Settings.Secure.getString(app.contentResolver, LISTENERS)?.let { kept.setProperty("listeners", it) }
        data.mkdirs()
        phoneFile.writer().use { kept.store(it, null) }
        speaker.close()
        server.stop()
    }

    private companion object {
        const val MAPS = "com.google.android.apps.maps"
        const val LISTENERS = "enabled_notification_listeners"
    }

    /** The permissions the manifest lists. */
    private fun listed(context: Context) =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()

    /** A user who taps Allow: what the manifest lists is granted, the rest denied, as Android would. */
    private fun allow(a: Activity, request: ShadowActivity.PermissionsRequest) {
        val listed = listed(a)
        val asked = request.requestedPermissions
        shadowOf(a.application).grantPermissions(*asked.filter { it in listed }.toTypedArray())
        a.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) {
            if (asked[it] in listed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        })
    }
}

/**
 * The phone's loudspeaker. The float stream (the engine synth's) is played at real-time pace: its
 * writes go to this machine's sound output, whose blocking write paces the synth, or, with none,
 * wait until real time has caught up. Other writes (the chime's 16-bit clips) are mixed into that
 * stream as they come. With a file, the stream is also written to it as 16-bit stereo WAV.
 */
private class Speaker(file: File?) : PhoneSpeaker.Listener {
    private class Clip(val samples: FloatArray, val channels: Int, val rate: Int) { var at = 0.0 }

    private val clips = ArrayList<Clip>()
    private var rate = 0
    private var line: SourceDataLine? = null
    private var dueNs = 0L
    private val wav = file?.let { RandomAccessFile(it, "rw").apply { setLength(0); write(ByteArray(44)) } }

    override fun played(track: AudioTrack, samples: FloatArray) {
        val channels = track.channelCount
        if (track.audioFormat != AudioFormat.ENCODING_PCM_FLOAT) {
            synchronized(clips) { clips += Clip(samples, channels, track.sampleRate) }
            return
        }
        synchronized(this) {
            if (rate == 0) open(track.sampleRate)
            val frames = samples.size / channels
            val out = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
            synchronized(clips) {
                for (i in 0 until frames) {
                    var left = samples[i * channels]; var right = samples[i * channels + channels - 1]
                    for (c in clips) {
                        val at = c.at.toInt() * c.channels
                        if (at < c.samples.size) { left += c.samples[at]; right += c.samples[at + c.channels - 1] }
                        c.at += c.rate.toDouble() / rate
                    }
                    out.putShort(pcm(left)).putShort(pcm(right))
                }
                clips.removeAll { it.at.toInt() * it.channels >= it.samples.size }
            }
            wav?.write(out.array())
            line?.write(out.array(), 0, out.capacity()) ?: run {
                // Without a sound output: as long as the written sound would take to play.
                val now = System.nanoTime()
                dueNs = maxOf(dueNs, now) + frames * 1_000_000_000L / rate
                Thread.sleep((dueNs - now) / 1_000_000)
            }
        }
    }

    private fun pcm(v: Float) = (v.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()

    private fun open(sampleRate: Int) {
        rate = sampleRate
        val format = javax.sound.sampled.AudioFormat(rate.toFloat(), 16, 2, true, false)
        line = runCatching { AudioSystem.getSourceDataLine(format).apply { open(format, rate / 10 * 4); start() } }.getOrNull()
    }

    @Synchronized
    fun close() {
        line?.close()
        val f = wav ?: return
        val size = (f.length() - 44).toInt()
        val r = if (rate == 0) 44100 else rate
        f.seek(0)
        f.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(r).putInt(r * 4)
            .putShort(4).putShort(16).put("data".toByteArray()).putInt(size).array())
        f.close()
    }
}
