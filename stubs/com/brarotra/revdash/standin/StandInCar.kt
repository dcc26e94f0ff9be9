// Stand-in for the car (a device, not rebuilt): a car on Robolectric's Bluetooth shadows that answers
// as the car's side of the link, so that TeslaLink runs end to end here. `StandInCar.start(context,
// vin)` puts it in range: a scan finds it under the name its VIN gives. It has its own P-256 key,
// epoch, counters and clock; an add-key request whitelists the key at once (as if the key card were
// tapped). Given a file, it keeps its key and whitelist there across starts. Its state is re-read
// on every read from the properties file that the system property `revdash.carState` names; with
// none named it is parked (P, 0 km/h). Keys, units as shown:
//   gear=P|R|N|D  speedKmh  powerKw  odometerKm  route=destination,minutes,km,delay minutes,energy
//   tires=bar fl,fr,rl,rr  tireHard / tireSoft=wheels 0-3 warned  tireRec=bar front,rear
//   battery=%  rangeKm  charging=true  open=Opening names  windowsOpen=0-4  locked=true
//   insideC  outsideC  driveError=reason (drive-state reads are then refused with it)
package com.brarotra.revdash.standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.brarotra.revdash.tesla.ClientKey
import com.brarotra.revdash.tesla.Fault
import com.brarotra.revdash.tesla.Metadata
import com.brarotra.revdash.tesla.Opening
import com.brarotra.revdash.tesla.PbReader
import com.brarotra.revdash.tesla.PbWriter
import com.brarotra.revdash.tesla.StatusKind
import com.brarotra.revdash.tesla.TeslaSession
import com.brarotra.revdash.tesla.hex
import com.brarotra.revdash.tesla.pb
import com.brarotra.revdash.tesla.randomBytes
import com.brarotra.revdash.tesla.sha256
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

class StandInCar private constructor(private val vin: ByteArray, private val file: File?) {
    private val radio = Handler(Looper.getMainLooper())
    private val kept = Properties().apply { file?.takeIf { it.exists() }?.reader()?.use(::load) }
    private val key = kept.getProperty("key")?.let {
        ClientKey.fromPkcs8(Base64.getDecoder().decode(it), Base64.getDecoder().decode(kept.getProperty("public")))
    } ?: ClientKey.generate()
    private val epoch = randomBytes(16)
    private val bootAt = SystemClock.elapsedRealtime()
    private val whitelist = kept.getProperty("whitelist").orEmpty().split(',').filter { it.isNotEmpty() }.toHashSet()

    init { keep() }

    /** Writes the key and whitelist to the car's file, if it has one. */
    private fun keep() {
        val f = file ?: return
        f.parentFile?.mkdirs()
        kept.setProperty("key", Base64.getEncoder().encodeToString(key.exportPkcs8()))
        kept.setProperty("public", Base64.getEncoder().encodeToString(key.publicBytes))
        kept.setProperty("whitelist", whitelist.joinToString(","))
        f.writer().use { kept.store(it, null) }
    }
    private val counters = HashMap<String, Long>()   // the last counter taken from each key

    private fun clock() = (SystemClock.elapsedRealtime() - bootAt) / 1000

    /** A phone connected: the car offers its service and talks over it until the phone closes. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val fromCar = BluetoothGattCharacteristic(FROM_CAR, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)
        val cccd = BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)
        var received = ByteArray(0)
        // The phone's writes reach the car as the characteristic's value is set.
        val toCar = object : BluetoothGattCharacteristic(TO_CAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            override fun setValue(value: ByteArray?) = super.setValue(value).also {
                radio.post {
                    received += value ?: return@post
                    while (received.size >= 2 && received.size >= 2 + length(received)) {
                        // What the car cannot read, it leaves unanswered.
                        val reply = runCatching { answer(received.copyOfRange(2, 2 + length(received))) }.getOrNull()
                        received = received.copyOfRange(2 + length(received), received.size)
                        if (reply == null || shadow.isClosed ||
                            !cccd.value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) continue
                        val frame = byteArrayOf((reply.size shr 8).toByte(), reply.size.toByte()) + reply
                        for (at in frame.indices step 20) {
                            val chunk = frame.copyOfRange(at, minOf(at + 20, frame.size))
                            fromCar.value = chunk
                            shadow.gattCallback.onCharacteristicChanged(gatt, fromCar, chunk)
                        }
                    }
                }
            }
        }
        fromCar.addDescriptor(cccd)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(toCar); service.addCharacteristic(fromCar)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(fromCar)
        shadow.notifyConnection(gatt.device.address)
    }

    private fun length(frame: ByteArray) = (frame[0].toInt() and 0xff shl 8) or (frame[1].toInt() and 0xff)

    /** The reply to one message from the phone, or null for none. */
    private fun answer(message: ByteArray): ByteArray? {
        val r = PbReader(message)
        // The add-key request comes bare: {1:{2:<{16:{5:{1:{1:key}, 4:role}}}>}}.
        r.msg(1)?.bytes(2)?.let { unsigned ->
            PbReader(unsigned).msg(16)?.msg(5)?.msg(1)?.bytes(1)?.let { whitelist += it.hex(); keep() }
            return null
        }
        val uuid = r.bytes(51) ?: return null
        val address = r.msg(7)?.bytes(2) ?: return null
        val reply = { body: PbWriter.() -> Unit ->
            pb { msg(7) { uint(1, 3) }; msg(6) { bytes(2, address) }; bytes(50, uuid); body() }
        }
        r.msg(14)?.bytes(1)?.let { phone -> return reply { sessionInfo(phone, uuid) } }
        val signature = r.msg(13) ?: return null
        val phone = signature.msg(1)?.bytes(1) ?: return null
        val gcm = signature.msg(5) ?: return null
        val fault = { code: Int ->
            reply { msg(12) { uint(2, code.toLong()) }; if (Fault.isResync(code)) sessionInfo(phone, uuid) }
        }
        if (phone.hex() !in whitelist) return fault(Fault.UNKNOWN_KEY)
        val shared = key.sharedKey(phone)
        val counter = gcm.long(3); val expires = gcm.long(4); val tag = gcm.bytes(5) ?: ByteArray(0)
        if (!epoch.contentEquals(gcm.bytes(1))) return fault(Fault.INCORRECT_EPOCH)
        val meta = Metadata().add(0, 5).add(1, 3).add(2, vin).add(3, epoch).addU32(4, expires).addU32(5, counter)
            .let { if (r.long(52) > 0) it.addU32(7, r.long(52)) else it }
        val action = try {
            aesGcm(Cipher.DECRYPT_MODE, shared, gcm.bytes(2) ?: ByteArray(0), meta.serialize(),
                (r.bytes(10) ?: ByteArray(0)) + tag)
        } catch (e: Exception) { return fault(Fault.INVALID_SIGNATURE) }
        if (counter <= (counters[phone.hex()] ?: 0)) return fault(Fault.INVALID_TOKEN_OR_COUNTER)
        if (expires < clock()) return fault(Fault.TIME_EXPIRED)
        counters[phone.hex()] = counter
        val nonce = randomBytes(12)
        val aad = Metadata().add(0, 9).add(1, 3).add(2, vin).addU32(5, counter).addU32(7, 0)
            .add(8, byteArrayOf(5) + tag).addU32(9, 0).serialize()
        val sealed = aesGcm(Cipher.ENCRYPT_MODE, shared, nonce, aad, respond(action))
        return reply {
            bytes(10, sealed.copyOf(sealed.size - 16))
            msg(13) { msg(9) { bytes(1, nonce); uint(2, counter); bytes(3, sealed.copyOfRange(sealed.size - 16, sealed.size)) } }
        }
    }

    /** Session info for [phone] (status 1 when its key is not on the whitelist) and its tag over
     *  [challenge]. */
    private fun PbWriter.sessionInfo(phone: ByteArray, challenge: ByteArray) {
        val info = pb {
            uint(1, counters[phone.hex()] ?: 0); bytes(2, key.publicBytes); bytes(3, epoch)
            fixed32(4, clock()); uint(5, if (phone.hex() in whitelist) 0 else 1)
        }
        bytes(15, info)
        msg(13) { msg(6) { bytes(1, TeslaSession.sessionInfoTag(key.sharedKey(phone), vin, challenge, info)) } }
    }

    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, meta: ByteArray, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(sha256(meta))
            doFinal(input)
        }

    /** The car's answer to a plaintext action {2:{1:{N:{}}}} from its current state. */
    private fun respond(action: ByteArray): ByteArray {
        val n = PbReader(action).msg(2)?.msg(1)
        val s = Properties().apply { System.getProperty(STATE_FILE)?.let { File(it).reader().use(::load) } }
        fun num(k: String, default: Float = 0f) = s.getProperty(k)?.toFloat() ?: default
        fun list(k: String, default: String = "") = s.getProperty(k, default).split(",").map { it.trim() }
        fun flag(b: Boolean) = if (b) 1L else 0L
        val float = { f: Float -> f.toRawBits().toLong() }
        val error = if (n?.has(4) == true) s.getProperty("driveError") else null
        return pb {
            msg(1) { if (error != null) { uint(1, 1); msg(2) { bytes(1, error.toByteArray()) } } }
            if (error == null) msg(2) {
                if (n?.has(4) == true) msg(5) {
                    msg(1) { msg("PRND".indexOf(s.getProperty("gear", "P")) + 2) {} }
                    fixed32(106, float(num("speedKmh") / MILE))
                    uint(103, num("powerKw").toLong())
                    uint(105, Math.round(num("odometerKm") / MILE * 100).toLong())
                    s.getProperty("route")?.let { list("route") }?.let { r ->
                        bytes(7, r[0].toByteArray())
                        fixed32(8, float(r[1].toFloat())); fixed32(9, float(r[2].toFloat() / MILE))
                        fixed32(10, float(r[3].toFloat())); fixed32(11, float(r[4].toFloat()))
                    }
                }
                if (n?.has(StatusKind.TIRES.request) == true) msg(StatusKind.TIRES.response) {
                    list("tires", "2.9,2.9,2.9,2.9").forEachIndexed { i, bar -> fixed32(2 + i, float(bar.toFloat())) }
                    for (i in 0..3) { uint(10 + i, flag("$i" in list("tireHard"))); uint(14 + i, flag("$i" in list("tireSoft"))) }
                    list("tireRec", "2.9,2.9").forEachIndexed { i, bar -> fixed32(18 + i, float(bar.toFloat())) }
                }
                if (n?.has(StatusKind.CHARGE.request) == true) msg(StatusKind.CHARGE.response) {
                    if (s.getProperty("charging").toBoolean()) msg(1) { msg(5) {} }
                    fixed32(111, float(num("rangeKm", 400f) / MILE))
                    uint(114, num("battery", 80f).toLong())
                }
                if (n?.has(StatusKind.CLOSURES.request) == true) msg(StatusKind.CLOSURES.response) {
                    val open = list("open")
                    Opening.entries.forEach { uint(101 + it.ordinal, flag(it.name in open)) }
                    for (i in 0..3) uint(107 + i, flag(i < num("windowsOpen")))
                    uint(113, flag(s.getProperty("locked", "true").toBoolean()))
                }
                if (n?.has(StatusKind.CLIMATE.request) == true) msg(StatusKind.CLIMATE.response) {
                    fixed32(101, float(num("insideC", 21f))); fixed32(102, float(num("outsideC", 15f)))
                }
            }
        }
    }

    companion object {
        const val STATE_FILE = "revdash.carState"
        private const val MILE = 1.609344f
        private val SERVICE = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e")
        private val TO_CAR = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e")
        private val FROM_CAR = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Puts the car of [vin] in Bluetooth range of the phone that [context] runs on; [file] keeps
         *  its key and whitelist across starts. */
        fun start(context: Context, vin: String, file: File? = null): StandInCar {
            val car = StandInCar(vin.toByteArray(Charsets.US_ASCII), file)
            val name = "S" + MessageDigest.getInstance("SHA-1").digest(car.vin).copyOf(8).hex() + "C"
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            val device = adapter.getRemoteDevice("02:00:00:00:00:01")
            shadowOf(device).setGattConnectionInterceptor { gatt -> car.radio.post { car.accept(gatt) } }
            val advertised = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
            shadowOf(adapter.bluetoothLeScanner)
                .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertised), -60, SystemClock.elapsedRealtimeNanos()))
            return car
        }
    }
}
