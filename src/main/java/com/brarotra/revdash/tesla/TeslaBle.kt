/*
 * A session runs connect, then a scan filtered by name, connectGatt, an MTU request, service
 * discovery, and an indication subscription, and only then onReady. Outgoing frames are a two-byte
 * big-endian length plus the body. Each frame is cut into chunks of mtu - 3 bytes and queued, and
 * only one write is in flight at a time. Incoming chunks pile up in received until a whole frame
 * is there, which then goes to onRaw. Every failure goes through drop, which closes and then
 * reports the reason. close resets all state, and callbacks compare their scan or gatt with the
 * current one, so late callbacks from an old session do nothing.
 */
package com.brarotra.revdash.tesla

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import java.security.MessageDigest
import java.util.UUID

/**
 * The car link's Bluetooth LE transport: finds the car by the name its VIN gives, connects over
 * GATT and carries length-framed messages both ways. GATT and scan callbacks arrive on other
 * threads; each is handed to [main], where all of this runs.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class TeslaBle(
    private val context: Context,
    private val main: Handler,
    private val onReady: () -> Unit,
    private val onRaw: (ByteArray) -> Unit,
    private val onClosed: (String) -> Unit,
) {
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter
    val bluetoothOn: Boolean get() = adapter?.isEnabled == true

    private var scan: ScanCallback? = null
    private var gatt: BluetoothGatt? = null
    private var toCar: BluetoothGattCharacteristic? = null
    /**
     * 23 is the ATT default before negotiation; each write carries mtu - 3 bytes because of the
     * 3-byte ATT header.
     */
    private var mtu = 23
    private val chunks = ArrayDeque<ByteArray>()     // whole frames, cut to the MTU, in order
    private var writing = false
    private var received = ByteArray(0)
    private var receivedAt = 0L

    /** Scans for the car of [vin] and connects; [onReady] once subscribed to its replies. */
    fun connect(vin: String) {
        close()
        val sha1 = MessageDigest.getInstance("SHA-1").digest(vin.toByteArray(Charsets.US_ASCII))
        // "S", then the first 8 bytes of the VIN's SHA-1 as 16 hex characters, then "C": 18
        // characters in all.
        val name = "S" + sha1.copyOf(8).hex() + "C"
        val callback = object : ScanCallback() {
            override fun onScanResult(type: Int, result: ScanResult) {
                // stopScan clears scan, so only the first result posted for this scan opens a
                // connection; later ones fail the identity check.
                main.post { if (scan === this) { stopScan(); open(result.device) } }
            }
            override fun onScanFailed(errorCode: Int) {
                main.post { if (scan === this) drop("scan failed ($errorCode)") }
            }
        }
        scan = callback
        adapter?.bluetoothLeScanner?.startScan(listOf(ScanFilter.Builder().setDeviceName(name).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
    }

    /** Frames [bytes] and queues the frame whole behind those already waiting. */
    fun send(bytes: ByteArray) {
        // Example: a 300-byte body becomes a 302-byte frame. At mtu 23 that is 20-byte chunks, 16
        // of them with the last holding 2 bytes; at mtu 517 it is one chunk.
        val frame = byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
        for (at in frame.indices step mtu - 3) chunks.add(frame.copyOfRange(at, minOf(at + mtu - 3, frame.size)))
        writeNext()
    }

    /** Ends the scan or the connection without a word; safe to repeat. */
    fun close() {
        stopScan()
        gatt?.run { disconnect(); close() }
        // The MTU goes back to the default so the next connection chunks at 20 bytes until its own
        // negotiation succeeds.
        gatt = null; toCar = null; mtu = 23
        chunks.clear(); writing = false; received = ByteArray(0)
    }

    private fun stopScan() {
        scan?.let { adapter?.bluetoothLeScanner?.stopScan(it) }
        scan = null
    }

    private fun open(device: BluetoothDevice) {
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private fun drop(reason: String) { close(); onClosed(reason) }

    private fun writeNext() {
        val g = gatt ?: return; val c = toCar ?: return
        if (writing) return
        // The chunk goes out only when nothing is in flight. writing stays true until
        // onCharacteristicWrite clears it and calls back here for the next chunk; an empty queue
        // just returns.
        c.value = chunks.removeFirstOrNull() ?: return
        writing = g.writeCharacteristic(c)
        if (!writing) drop("write failed")
    }

    private fun receive(chunk: ByteArray) {
        val now = SystemClock.elapsedRealtime()
        // A frame's chunks follow each other closely: what is left from long ago is dropped.
        if (now - receivedAt > 1000) received = ByteArray(0)
        receivedAt = now
        received += chunk
        while (received.size >= 2) {
            val length = (received[0].toInt() and 0xff shl 8) or (received[1].toInt() and 0xff)
            // A length over 1024 is taken to mean the buffer is not at the start of a frame, so
            // everything buffered is discarded.
            if (length > 1024) { received = ByteArray(0); return }
            // The frame is still incomplete: the buffer is kept and the next chunk continues it.
            if (received.size < 2 + length) return
            val message = received.copyOfRange(2, 2 + length)
            // The rest is kept and the loop goes on, so several frames arriving in one chunk are
            // all delivered in order.
            received = received.copyOfRange(2 + length, received.size)
            onRaw(message)
        }
    }

    /** Runs [block] on [main] if [g] is still the connection. */
    private fun on(g: BluetoothGatt, block: () -> Unit) { main.post { if (g === gatt) block() } }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = on(g) {
            // Asks for the largest MTU. Discovery starts in onMtuChanged whether or not the
            // request succeeded; on failure mtu stays at 23.
            if (newState == BluetoothProfile.STATE_CONNECTED) g.requestMtu(517)
            else drop("connection lost ($status)")
        }
        override fun onMtuChanged(g: BluetoothGatt, size: Int, status: Int) = on(g) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = size
            if (!g.discoverServices()) drop("service discovery failed")
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = on(g) {
            val service = g.getService(SERVICE)
            val fromCar = service?.getCharacteristic(FROM_CAR)
            val cccd = fromCar?.getDescriptor(CCCD)
            toCar = service?.getCharacteristic(TO_CAR)
            if (toCar == null || cccd == null || !g.setCharacteristicNotification(fromCar, true)) {
                drop("not the car's service"); return@on
            }
            // Indications, not notifications, are enabled. onReady waits for onDescriptorWrite to
            // report success, so no send is attempted before the subscription is in place.
            cccd.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            if (!g.writeDescriptor(cccd)) drop("subscribe failed")
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = on(g) {
            if (status == BluetoothGatt.GATT_SUCCESS) onReady() else drop("subscribe failed ($status)")
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = on(g) {
            writing = false
            if (status == BluetoothGatt.GATT_SUCCESS) writeNext() else drop("write failed ($status)")
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            val chunk = value.copyOf()
            on(g) { receive(chunk) }
        }
        // Before API 33 the value comes on the characteristic.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            onCharacteristicChanged(g, c, c.value)
    }

    private companion object {
        val SERVICE: UUID = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e")
        val TO_CAR: UUID = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e")
        val FROM_CAR: UUID = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
