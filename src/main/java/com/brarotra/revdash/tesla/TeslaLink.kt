/*
 * Runs a Bluetooth LE session with the car: it keeps the VIN, the enabled flag, the role, the
 * paired flag and a client key in the "tesla" preferences, and exposes Compose state for the UI.
 * connect() starts a TeslaBle scan, onBleReady starts the handshake, and a good handshake reply
 * builds a TeslaSession and hands over to poll(). Each poll sends one encrypted request, either a
 * drive read or a rotated status read. onRaw matches the reply by request UUID; if no reply comes,
 * onNoReply fires after the timeout. Every timer, retry and delayed poll is posted on the one
 * main-looper Handler, so disconnect's removeCallbacksAndMessages(null) cancels them all at once.
 */
package com.brarotra.revdash.tesla

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.util.Locale

/** TeslaLink owns the whole vehicle session: identity, pairing, handshake and the
 *  drive-state poll. The session is a state machine driven by a single
 *  request→reply pipeline. */
class TeslaLink(
    private val context: Context,
    private val onSample: (speedKmh: Float, powerKw: Int?, timeSec: Double) -> Unit,
) {
    /**
     * The preference keys in use are vin, enabled, readOnly, paired, key and pub.
     */
    private val prefs = context.getSharedPreferences("tesla", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    // ── user-visible state ───────────────────────────────────────────────────
    var vin by mutableStateOf(prefs.getString("vin", "") ?: ""); private set
    var enabled by mutableStateOf(prefs.getBoolean("enabled", false)); private set
    var readOnlyRole by mutableStateOf(prefs.getBoolean("readOnly", true)); private set
    var paired by mutableStateOf(prefs.getBoolean("paired", false)); private set
    /**
     * When enabled was saved, the state starts as SCANNING even though no connection starts until
     * start() calls connect().
     */
    var state by mutableStateOf(if (prefs.getBoolean("enabled", false)) TeslaState.SCANNING
                                else TeslaState.OFF); private set
    var detail by mutableStateOf(TeslaDetail.NONE); private set
    /**
     * Holds the raw fault number whenever detail is set from a fault reply.
     */
    var detailCode by mutableIntStateOf(0); private set
    var detailExtra by mutableStateOf<String?>(null); private set
    var speedKmh by mutableFloatStateOf(0f); private set
    var powerKw by mutableStateOf<Int?>(null); private set
    var shift by mutableStateOf(Shift.UNKNOWN); private set
    var route by mutableStateOf<RouteInfo?>(null); private set
    /** Odometer (km), from the drive stream. */
    var odometerKm by mutableStateOf<Float?>(null); private set
    /** Slow-changing car status, merged from the rotating status reads. */
    var status by mutableStateOf(VehicleStatus()); private set
    /**
     * Samples counted over the last window of at least one second; it changes only when a new
     * drive sample arrives.
     */
    var rateHz by mutableIntStateOf(0); private set
    /**
     * Round-trip time smoothed over the drive replies, seeded at 150 ms.
     */
    var rttMs by mutableFloatStateOf(150f); private set
    /** LIVE with a drive sample in the last 2.5 s. */
    val live get() = state == TeslaState.LIVE &&
        SystemClock.elapsedRealtime() - lastSampleAt < 2500

    // ── identity & transport ─────────────────────────────────────────────────
    private val key: ClientKey by lazy { loadOrCreateKey() }
    /**
     * A new address is drawn for each instance and never saved; onRaw drops replies addressed to
     * any other address.
     */
    private val address = randomBytes(16)           // our routing address
    private val ble = TeslaBle(context, main, ::onBleReady, ::onRaw, ::onBleClosed)

    // ── session state (one op in flight — the single-flight rule) ────────────
    private var running = false                     // between start() and stop()
    private var bleReady = false
    private var session: TeslaSession? = null
    /**
     * The one request awaiting a reply; while it is null, onRaw ignores every incoming frame.
     */
    private var pending: Outgoing? = null
    /**
     * Chooses between onHandshakeReply and onDataReply for the matched reply.
     */
    private var pendingIsHandshake = false
    /**
     * The one timer shared by the scan timeout and the reply timeout; arming a new one replaces
     * the old.
     */
    private var timeoutTask: Runnable? = null
    private var sentAt = 0L
    /**
     * Consecutive reply timeouts; onRaw resets it to zero on any matched reply.
     */
    private var misses = 0
    /**
     * Elapsed-realtime deadline for the card-tap window that pair() opens.
     */
    private var pairingUntil = 0L
    private var lastSampleAt = 0L
    private var rateCount = 0
    private var rateWindowStart = 0L

    // ── slow-changing car status rotation ────────────────────────────────────
    private var statusAt = 0L
    /**
     * Round-robin counter; taken modulo the number of status kinds not yet refused.
     */
    private var statusTurn = 0
    /**
     * The status kind of the request in flight, or null when it is a drive read.
     */
    private var pendingKind: StatusKind? = null
    /**
     * Emptied by disconnect, so refused kinds get another try after each reconnect.
     */
    private val statusRefused = HashSet<StatusKind>()

    /**
     * The first 4 bytes of the SHA-256 of the public key, as 8 uppercase hex characters; reading
     * it loads or creates the key.
     */
    val keyId: String get() = sha256(key.publicBytes).copyOf(4).hex().uppercase(Locale.ROOT)

    // ── public API ───────────────────────────────────────────────────────────
    /** Starts running: connect if enabled. VIN typing never connects. */
    fun start() { running = true; if (enabled) connect() }
    /** Stop: no background vehicle chatter. */
    fun stop() { running = false; disconnect(TeslaState.OFF) }

    fun updateVin(raw: String) {
        // Maps each character through JAMO_TO_QWERTY where it has an entry, uppercases, then keeps
        // only VIN characters (I, O and Q are absent), capped at 17; for example "abc-io1" becomes
        // "ABC1".
        val v = raw.map { JAMO_TO_QWERTY[it] ?: it }.joinToString("")
            .uppercase().filter { it in "ABCDEFGHJKLMNPRSTUVWXYZ0123456789" }.take(17)
        // A new VIN clears paired both in memory and in preferences; the same VIN changes nothing,
        // and neither case reconnects.
        if (v != vin) { vin = v; paired = false; prefs.edit().putString("vin", v).putBoolean("paired", false).apply() }
    }

    /**
     * Enabling before start() only saves the flag, because connect() returns at once unless
     * running is set.
     */
    fun switchEnabled(on: Boolean) {
        enabled = on
        prefs.edit().putBoolean("enabled", on).apply()
        if (on) connect() else disconnect(TeslaState.OFF)
    }

    /**
     * The role takes effect only on the next pair() call.
     */
    fun updateRole(readOnly: Boolean) {
        readOnlyRole = readOnly
        prefs.edit().putBoolean("readOnly", readOnly).apply()
    }

    /** Card-tap pairing while already connected. From cold, the first tap only
     *  wakes the link — pairing starts on the second. */
    fun pair() {
        // From cold this enables and connects, then asks for a second press; pairing proceeds only
        // once the link is ready.
        if (!bleReady) { switchEnabled(true); detail = TeslaDetail.PRESS_AGAIN; return }
        // Sent directly rather than through transmit, so it sets no pending request and arms no
        // timeout.
        ble.send(addKeyRequest(key.publicBytes, if (readOnlyRole) Role.VEHICLE_MONITOR else Role.DRIVER))
        // For 90 s, reply timeouts and not-on-whitelist answers retry the handshake every 1.5 s
        // instead of failing.
        pairingUntil = SystemClock.elapsedRealtime() + 90_000
        state = TeslaState.PAIRING
        detail = TeslaDetail.TAP_CARD
        // After 2 s, starts probing for approval by handshake if nothing has moved the state out
        // of PAIRING.
        main.postDelayed({ if (state == TeslaState.PAIRING) handshake() }, 2000)
    }

    fun hasPermission(): Boolean {
        // SDK 31 and later need the scan and connect permissions; older releases need fine
        // location.
        val perms = if (Build.VERSION.SDK_INT >= 31)
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        return perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    // ── connection orchestration ─────────────────────────────────────────────
    fun connect() {
        if (!running || !enabled) return
        // Tears down any earlier link and timers but keeps the state and detail, so the checks
        // below set the only new state.
        disconnect(null)
        if (vin.length != 17) { state = TeslaState.NEED_VIN; return }
        if (!hasPermission()) { state = TeslaState.NO_PERMISSION; return }
        // The retry calls connect() again, so the check repeats every 4 s until Bluetooth is on or
        // the link is stopped or disabled.
        if (!ble.bluetoothOn) { state = TeslaState.BT_OFF; retryLater(4000); return }
        state = TeslaState.SCANNING
        detail = TeslaDetail.SCANNING
        ble.connect(vin)
        // Scan timeout of 20 s, cancelled by onBleReady; on expiry the scan is retried 5 s later.
        armTimeout(20_000) {
            if (!bleReady) { ble.close(); state = TeslaState.ERROR; detail = TeslaDetail.NOT_FOUND; retryLater(5000) }
        }
    }

    private fun disconnect(newState: TeslaState?) {
        // Clears every pending retry, timeout, delayed poll and handshake, so nothing runs again
        // after stop().
        main.removeCallbacksAndMessages(null)
        timeoutTask = null; ble.close(); bleReady = false; session = null; pending = null
        statusRefused.clear()
        if (newState != null) { state = newState; detail = TeslaDetail.NONE }
    }

    private fun retryLater(ms: Long) = main.postDelayed({ connect() }, ms)

    /**
     * The runnable clears timeoutTask before running the action, so the action may arm a fresh
     * timeout.
     */
    private fun armTimeout(ms: Long, action: () -> Unit) {
        timeoutTask?.let { main.removeCallbacks(it) }
        val t = Runnable { timeoutTask = null; action() }
        timeoutTask = t
        main.postDelayed(t, ms)
    }

    // ── BLE callbacks ────────────────────────────────────────────────────────
    private fun onBleReady() {
        bleReady = true
        // Cancels the 20 s scan timeout before the handshake arms its own reply timeout.
        timeoutTask?.let { main.removeCallbacks(it) }
        handshake()
    }

    private fun onBleClosed(reason: String) {
        bleReady = false; session = null; pending = null
        // After stop or disable, a close is silent and nothing reconnects.
        if (!running || !enabled) return
        Log.i("RevDashTesla", "closed: $reason")
        state = TeslaState.ERROR
        detail = TeslaDetail.BLE_CLOSED
        detailExtra = reason
        retryLater(3000)
    }

    // ── handshake & poll (the single-flight pipeline) ────────────────────────
    private fun handshake() {
        if (!bleReady) return
        // PAIRING and ASLEEP stay as they are, so the UI keeps showing them while the handshake
        // repeats.
        if (state != TeslaState.PAIRING && state != TeslaState.ASLEEP) state = TeslaState.HANDSHAKE
        transmit(sessionInfoRequest(Domain.INFOTAINMENT, address, key), handshake = true, timeout = 3000)
    }

    private fun poll() {
        // With no session yet, the poll turns into a handshake.
        val s = session ?: return handshake()
        if (!bleReady) return
        val nowReal = SystemClock.elapsedRealtime()
        // Rotate one slow-changing status read in among the drive reads when
        // it's due, driving included.
        val remaining = StatusKind.entries.filter { it !in statusRefused }
        // A status read is due every 12 s above 2 km/h, otherwise every 2.5 s; with 3 kinds
        // remaining and statusTurn at 4, index 1 is picked.
        val every = if (speedKmh > 2f) 12000L else 2500L
        val kind = if (remaining.isNotEmpty() && nowReal - statusAt >= every) {
            statusAt = nowReal
            remaining[(statusTurn++) % remaining.size]
        } else null
        pendingKind = kind
        val action = kind?.let { getStatusAction(it) } ?: getDriveStateAction()
        val out = s.encrypt(address, action, nowReal)
        transmit(out, handshake = false, timeout = 1500)
    }

    private fun transmit(out: Outgoing, handshake: Boolean, timeout: Long) {
        // pending is set before sending, so even an immediate reply finds a request to match.
        pending = out; pendingIsHandshake = handshake
        sentAt = SystemClock.elapsedRealtime()
        ble.send(out.bytes)
        armTimeout(timeout) { onNoReply() }
    }

    private fun onNoReply() {
        // Clearing pending makes onRaw ignore a reply that arrives too late.
        pending = null
        if (!bleReady) return
        if (state == TeslaState.PAIRING && SystemClock.elapsedRealtime() < pairingUntil) {
            // Waiting for card-tap approval on the console.
            main.postDelayed({ handshake() }, 1500)
            return
        }
        // Once the window has run out, pairing ends as NOT_PAIRED and falls through to the miss
        // handling.
        if (state == TeslaState.PAIRING) { state = TeslaState.NOT_PAIRED; detail = TeslaDetail.PAIR_TIMEOUT }
        misses++
        if (session != null && misses < 3) { poll(); return }   // a lost packet is not asleep
        session = null
        if (state != TeslaState.NOT_PAIRED) { state = TeslaState.ASLEEP; detail = TeslaDetail.NO_RESPONSE }
        main.postDelayed({ handshake() }, 3000)
    }

    private fun onRaw(bytes: ByteArray) {
        // The filters apply in order: nothing pending, an unparseable frame, the wrong domain, a
        // UUID that doesn't match, or another address; a null toAddress is accepted.
        val req = pending ?: return
        val msg = try { Routable(bytes) } catch (e: Exception) { return }
        if (msg.fromDomain != Domain.INFOTAINMENT) return
        val echo = msg.requestUuid
        if (echo == null || !req.uuid.contentEquals(echo)) return
        if (msg.toAddress != null && !msg.toAddress.contentEquals(address)) return
        // pending and the timer are cleared before the handler runs, so the handler can send the
        // next request.
        pending = null
        timeoutTask?.let { main.removeCallbacks(it) }
        misses = 0
        // Any exception from decrypting or parsing drops the session and retries the handshake
        // after 1 s.
        try {
            if (pendingIsHandshake) onHandshakeReply(req, msg) else onDataReply(req, msg)
        } catch (e: Exception) {
            Log.w("RevDashTesla", "reply error", e)
            detail = TeslaDetail.PARSE_FAIL
            detailExtra = e.javaClass.simpleName
            session = null
            main.postDelayed({ handshake() }, 1000)
        }
    }

    private fun onHandshakeReply(req: Outgoing, msg: Routable) {
        val infoBytes = msg.sessionInfo; val mac = msg.sessionInfoTag
        // The car rejects the key either with the UNKNOWN_KEY fault or through the whitelist
        // status inside the session info.
        if (msg.fault == Fault.UNKNOWN_KEY ||
            (infoBytes != null && SessionInfo.parse(infoBytes).status == SessionInfo.STATUS_KEY_NOT_ON_WHITELIST)) {
            // Not enrolled — or the car is still waiting for the card tap.
            markPaired(false)
            if (state == TeslaState.PAIRING && SystemClock.elapsedRealtime() < pairingUntil) {
                main.postDelayed({ handshake() }, 1500)
                return
            }
            state = TeslaState.NOT_PAIRED
            detail = TeslaDetail.NOT_PAIRED
            return
        }
        // Any other fault, or a missing info or tag, retries after 3 s without building a session.
        if (msg.fault != 0 || infoBytes == null || mac == null) {
            state = TeslaState.ERROR; detail = TeslaDetail.FAULT; detailCode = msg.fault
            main.postDelayed({ handshake() }, 3000); return
        }
        val s = TeslaSession.fromHandshake(key, vin, Domain.INFOTAINMENT, req.uuid, infoBytes, mac,
            SystemClock.elapsedRealtime())
        if (s == null) {   // session info failed authentication — never sample
            state = TeslaState.ERROR; detail = TeslaDetail.AUTH_MISMATCH
            main.postDelayed({ handshake() }, 3000); return
        }
        session = s
        // The paired flag turns true on any authenticated handshake, whether or not pair() ran in
        // this session.
        markPaired(true)
        state = TeslaState.LIVE
        detail = TeslaDetail.NONE
        poll()
    }

    private fun onDataReply(req: Outgoing, msg: Routable) {
        val s = session
        if (s == null) { handshake(); return }
        // Resync and key faults are excluded here so that they reach the recovery handling below.
        if (pendingKind != null && msg.fault != 0 && !Fault.isResync(msg.fault) &&
            msg.fault != Fault.UNKNOWN_KEY && msg.fault != Fault.INACTIVE_KEY) {
            // The car got the request and answered negatively — this status
            // endpoint is refused for our key/firmware. Drop only that kind and
            // go straight back to the drive stream.
            statusRefused += pendingKind!!
            poll(); return
        }
        if (msg.fault != 0) {
            // Self-heal: the in-band counter snaps the clock forward; the
            // handshake stays the startup ceremony only.
            val info = msg.sessionInfo; val mac = msg.sessionInfoTag
            // update() resyncs the session from the returned info; on success the poll resends at
            // once.
            if (Fault.isResync(msg.fault) && info != null && mac != null &&
                s.update(req.uuid, info, mac, SystemClock.elapsedRealtime())) {
                poll(); return   // re-encrypts from the healed clock
            }
            // Faults 3 and 4 drop the pairing: the key has to be enrolled again.
            if (msg.fault == Fault.UNKNOWN_KEY || msg.fault == Fault.INACTIVE_KEY) {
                session = null
                markPaired(false)
                state = TeslaState.NOT_PAIRED
                detail = TeslaDetail.FAULT
                detailCode = msg.fault
                return
            }
            // A resync fault whose update failed also drops the session, so the poll 1 s later
            // becomes a handshake.
            detail = if (msg.fault == Fault.INSUFFICIENT_PRIVILEGES) TeslaDetail.FAULT_PRIVILEGE else TeslaDetail.FAULT
            detailCode = msg.fault
            if (Fault.isResync(msg.fault)) session = null
            main.postDelayed({ poll() }, 1000); return
        }
        if (pendingKind != null) {
            // Slow-car-summary response — merge the field we asked for.
            val reply = s.decrypt(msg, req.requestHash ?: byteArrayOf())
            // Needs pendingKind to be unchanged since the request was sent; poll() sets it only
            // when it sends.
            val status = parseStatusResponse(reply, pendingKind!!)
            if (status.status != null) {
                this.status = this.status.merge(status.status)
            } else {
                // Refused (or an unparseable reply): don't hammer this kind again.
                statusRefused += pendingKind!!
            }
            // A few ms, then straight back to the drive stream.
            main.postDelayed({ poll() }, 25); return
        }
        val reply = s.decrypt(msg, req.requestHash ?: byteArrayOf())
        val parsed = parseCarServerResponse(reply)
        val drive = parsed.drive
        if (parsed.ok && drive != null) {
            // 60 mph × 0.44704 gives 26.82 m/s, and × 3.6 gives 96.56 km/h; a missing speed counts
            // as 0.
            val metersPerSec = (drive.speedMph ?: 0f) * 0.44704f
            speedKmh = metersPerSec * 3.6f
            powerKw = drive.powerKw
            shift = drive.shift
            route = drive.route
            // A reply without an odometer keeps the last value.
            drive.odometerKm?.let { odometerKm = it }
            // Only a fully answered drive read proves the car is actually awake.
            state = TeslaState.LIVE
            detail = TeslaDetail.NONE
            val now = SystemClock.elapsedRealtime()
            lastSampleAt = now
            // The sample that closes a window is counted in the next one: rateHz takes the old
            // count, then rateCount restarts at 1.
            if (now - rateWindowStart >= 1000) { rateHz = rateCount; rateCount = 0; rateWindowStart = now }
            rateCount++
            val rtt = (now - sentAt).coerceIn(10, 1500).toFloat()
            // The round trip is clamped to 10–1500 ms and smoothed at 0.2; from 150 ms, a 250 ms
            // trip gives 170 ms.
            rttMs += (rtt - rttMs) * 0.2f
            // onSample gets speed in m/s, and a timestamp equal to the current time minus half the
            // smoothed round trip; at 170 ms that is 0.085 s earlier.
            onSample(metersPerSec, drive.powerKw, SystemClock.elapsedRealtimeNanos() / 1e9 - rttMs * 0.5 / 1000.0)
            main.postDelayed({ poll() }, 25)   // brief gap between reads
        } else {
            // Moving fields missing means we have no timing to stamp — skip, never invent.
            detail = TeslaDetail.NO_DRIVE_DATA
            detailExtra = parsed.reason
            // With no usable drive data, the next read waits 1 s instead of 25 ms.
            main.postDelayed({ poll() }, 1000)
        }
    }

    private fun markPaired(p: Boolean) {
        // Returns early so an unchanged flag causes no preference write.
        if (paired == p) return
        paired = p
        prefs.edit().putBoolean("paired", p).apply()
    }

    // ── client key identity ──────────────────────────────────────────────────
    private fun loadOrCreateKey(): ClientKey {
        val pkcs8 = prefs.getString("key", null)
        val pub = prefs.getString("pub", null)
        // If decoding or fromPkcs8 throws, runCatching swallows it and a new key is generated,
        // which overwrites both stored entries.
        if (pkcs8 != null && pub != null) runCatching {
            return ClientKey.fromPkcs8(Base64.decode(pkcs8, Base64.NO_WRAP), Base64.decode(pub, Base64.NO_WRAP))
        }
        val k = ClientKey.generate()
        prefs.edit()
            .putString("key", Base64.encodeToString(k.exportPkcs8(), Base64.NO_WRAP))
            .putString("pub", Base64.encodeToString(k.publicBytes, Base64.NO_WRAP))
            .apply()
        return k
    }
}
