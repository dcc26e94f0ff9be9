/*
 * Drives TeslaLink against StandInCar over Robolectric's shadow Bluetooth, moving the main
 * looper's clock by hand so the link's timed steps run. link writes the car's state into a
 * properties file named by a system property and starts the car with a VIN. It then builds the
 * link with a callback that records speed and power. Tests cover pairing and reading drive and
 * status data, ignoring frames whose last byte is altered, reporting the car's drive error, and
 * parsing protobuf replies built with pb.
 */
package com.brarotra.revdash.tesla

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.brarotra.revdash.standin.StandInCar
import java.io.File
import java.time.Duration
import kotlin.experimental.xor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeslaLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One pair per callback: speed in m/s and power in kW, which may be null; the callback's third
     * argument is dropped.
     */
    private val samples = ArrayList<Pair<Float, Int?>>()

    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Runs main-looper work due within ms of fake time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The stand-in car in [state], and the link as DashController makes it, enabled for it. */
    private fun link(state: String): TeslaLink {
        // StandInCar reads its state from the file named by StandInCar.STATE_FILE.
        val file = File.createTempFile("car", ".properties").apply { deleteOnExit(); writeText(state) }
        System.setProperty(StandInCar.STATE_FILE, file.path)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        StandInCar.start(app, "LRW3E7FA1PC000000")
        return TeslaLink(app) { mps, kw, _ -> samples += mps to kw }.apply {
            start()
            // The first test's assertion shows the link reads this as LRW3E7FA1PC000000, the VIN
            // the car was started with.
            updateVin("ㅣㄱㅈ3ㄷ7ㄹㅁ1ㅔㅊ000000")   // typed in Hangul mode
            switchEnabled(true)
            // One second lets the link scan and connect before any test looks at its state.
            idle(1000)
        }
    }

    /**
     * Three seconds after pair() let pairing finish before the test reads the link.
     */
    private fun paired(state: String) = link(state).apply { pair(); idle(3000) }

    @Test
    fun pairsWithTheCarAndDrivesFromIt() {
        val tesla = link("""
            gear=D
            speedKmh=96.56
            powerKw=-42
            odometerKm=12345
            tires=2.9,2.8,2.1,2.9
            tireHard=2
            battery=64
            rangeKm=300
            charging=true
            open=TRUNK
            windowsOpen=1
            locked=false
            insideC=22.5
            outsideC=-3
        """.trimIndent())
        assertEquals("LRW3E7FA1PC000000", tesla.vin)
        // A key that is not on the car's whitelist: the handshake ends there.
        assertEquals(TeslaState.NOT_PAIRED, tesla.state)
        assertEquals(TeslaDetail.NOT_PAIRED, tesla.detail)

        tesla.pair()
        // Checked straight after pair(), before any time passes.
        assertEquals(TeslaDetail.TAP_CARD, tesla.detail)
        idle(50_000)   // status reads come every 12 s while moving
        assertTrue(tesla.live && tesla.paired)
        assertEquals(96.56f, tesla.speedKmh, 0.01f)
        // 96.56 km/h ÷ 3.6 = 26.82 m/s.
        assertEquals(26.82f, samples.last().first, 0.01f)   // m/s
        assertEquals(-42, samples.last().second)
        assertEquals(Shift.D, tesla.shift)
        assertEquals(12345f, tesla.odometerKm!!, 0.1f)
        val st = tesla.status
        assertEquals(listOf(2.9f, 2.8f, 2.1f, 2.9f), st.tires!!.bar)
        // tireHard=2 flags the third tire, counting from 0, which is the one at 2.1 bar.
        assertEquals(listOf(false, false, true, false), st.tires!!.hard)
        assertEquals(64, st.batteryPct)
        assertEquals(300f, st.rangeKm!!, 0.01f)
        assertTrue(st.charging)
        assertEquals(setOf(Opening.TRUNK), st.open)
        assertEquals(1, st.windowsOpen)
        assertEquals(false, st.locked)
        assertEquals(-3f, st.outsideC)
    }

    @Test
    fun aReplyWithABadTagIsNeverUsed() {
        val tesla = paired("gear=P")
        // Between the car and the link: flip the last byte of each of the car's frames (its tag).
        val gatt = shadowOf(adapter.getRemoteDevice("02:00:00:00:00:01")).bluetoothGatts.last()
        // The link's own callback; the wrapper below forwards each event to it.
        val phone = shadowOf(gatt).gattCallback
        var tamper = true
        var left = 0
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                phone.onCharacteristicWrite(g, c, status)
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
                // A frame's first notification starts with a big-endian two-byte length, so left
                // is the whole frame size: bytes 0x00 0x30 give 2 + 48 = 50.
                if (left == 0) left = 2 + (value[0].toInt() and 0xff shl 8 or (value[1].toInt() and 0xff))
                left -= value.size
                val chunk = value.copyOf()
                // Only the notification that ends a frame changes, and then only the low bit of
                // its last byte.
                if (left == 0 && tamper) chunk[chunk.size - 1] = chunk.last() xor 1
                phone.onCharacteristicChanged(g, c, chunk)
            }
        })
        // The drive reply fails to open; the handshake that follows fails its tag.
        idle(1500)
        assertEquals(TeslaState.ERROR, tesla.state)
        assertEquals(TeslaDetail.AUTH_MISMATCH, tesla.detail)
        tamper = false
        // With tampering off, the link is live again within 3 s.
        idle(3000)
        assertTrue(tesla.live)
    }

    @Test
    fun aCarWithoutDriveDataSaysWhy() {
        val tesla = paired("driveError=Vehicle is updating")
        assertEquals(TeslaDetail.NO_DRIVE_DATA, tesla.detail)
        assertEquals("Vehicle is updating", tesla.detailExtra)
        // The error reply gives no speed or power samples.
        assertTrue(samples.isEmpty())
    }

    @Test
    fun readsTheCarsFieldMap() {
        // Builds a reply with an empty field 1 and the body inside field 2, then field 5, and
        // parses it.
        fun drive(body: PbWriter.() -> Unit) = parseCarServerResponse(pb { msg(1) {}; msg(2) { msg(5, body) } })
        val d = drive {
            // An empty field 3 inside field 1 is read as reverse.
            msg(1) { msg(3) {} }
            uint(102, 60)               // integer mph
            uint(103, -5)               // regenerating
            uint(105, 10_000)           // 100 miles
            // A route named Home with 10 in field 9, which gives 16.09 km, 10 × 1.609.
            bytes(7, "Home".toByteArray()); fixed32(9, 10f.toRawBits().toLong())
        }.drive!!
        assertEquals(Shift.R, d.shift)
        assertEquals(60f, d.speedMph)
        assertEquals(-5, d.powerKw)
        // 10 000 hundredths of a mile, so 100 mi × 1.609 = 160.93 km.
        assertEquals(160.93f, d.odometerKm!!, 0.01f)
        assertEquals(16.09f, d.route!!.kmToArrival!!, 0.01f)
        // No minutes field gives null, not zero.
        assertNull(d.route!!.minutesToArrival)
        // An empty field 9 inside field 1 gives UNKNOWN.
        assertEquals(Shift.UNKNOWN, drive { msg(1) { msg(9) {} } }.drive!!.shift)
        // A refused read: not ok, with the car's reason and no data.
        val refused = pb { msg(1) { uint(1, 1); msg(2) { bytes(1, "busy".toByteArray()) } } }
        parseCarServerResponse(refused).let { assertTrue(!it.ok && it.reason == "busy" && it.drive == null) }
        // The same refused reply gives no status for a climate read.
        assertNull(parseStatusResponse(refused, StatusKind.CLIMATE).status)
    }
}
