/*
 * English text for the app's UI: a singleton `Lang` for `Language.EN` made of fixed labels and
 * small functions that turn enums, codes and numbers into display strings. Callers read members
 * through the `Lang` type, so each override here must keep the signature the base declares. The
 * mappings over `Category`, `Skin`, `Opening` and `TeslaState` are `when` expressions with no
 * `else`, so adding a constant to any of those enums stops compilation until a label is added
 * here. Number formatting truncates rather than rounds, and nothing clamps or checks ranges except
 * `wheel`, which throws on a bad index.
 */
package com.brarotra.revdash.ui

import com.brarotra.revdash.audio.Category
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.tesla.Fault
import com.brarotra.revdash.tesla.Opening
import com.brarotra.revdash.tesla.TeslaDetail
import com.brarotra.revdash.tesla.TeslaState

/**
 * Passing `Language.EN` to the `Lang` constructor ties this object to its language. All content is
 * fixed strings, so one shared instance serves every caller.
 */
object En : Lang(Language.EN) {
    /**
     * Exhaustive over `Category` with no fallback. `CLASSIC` and `SUPERCAR` get plain labels here
     * but share the generic branch in `engineInfo`.
     */
    override fun category(c: Category): String = when (c) {
        Category.SUPERCAR -> "Supercar"
        Category.EV -> "Electric"
        Category.SPACE -> "Spacecraft"
        Category.CLASSIC -> "Classic"
        Category.FUN -> "Fun"
    }

    /**
     * Name, spec and blurb come straight from the profile's English fields, so a profile with
     * empty English fields shows empty text.
     */
    override fun name(p: EngineProfile): String = p.nameEn
    override fun spec(p: EngineProfile): String = p.specEn
    override fun blurb(p: EngineProfile): String = p.blurbEn
    /**
     * `EV` puts `tachMax` before a literal "k rpm". `SPACE` and `FUN` show fixed text with no
     * numbers. Every other category shows the cylinder count, `gears.size` as the speed count, and
     * the redline rounded down to hundreds: for a redline of 8450, dividing by 100 gives 84 after
     * `toInt`, and multiplying back gives "redline 8400".
     */
    override fun engineInfo(p: EngineProfile): String = when (p.category) {
        Category.EV    -> "Electric motor · up to ${p.tachMax}k rpm"
        Category.SPACE -> "Virtual drive · throttle = power"
        Category.FUN   -> "Just for fun · more throttle, more chaos"
        else -> "${p.cylinders} cyl · ${p.gears.size}-speed · redline ${(p.redline / 100).toInt() * 100}"
    }

    /**
     * Three labels ordered from gentlest to most aggressive. Any caller indexing this array
     * depends on that order and length.
     */
    override val sensitivity = arrayOf("Gentle", "Normal", "Aggressive")
    /**
     * Exhaustive over `Skin`. `CYBER` is shown as "Digital", so the display name differs from the
     * constant name.
     */
    override fun skinName(s: Skin) = when (s) {
        Skin.LUCE -> "Luce"
        Skin.CLASSIC -> "Classic"
        Skin.CYBER -> "Digital"
        Skin.SPORT -> "Sport"
        Skin.EMBER -> "Ember"
    }
    override val needLocation = "LOCATION PERMISSION"
    override val gpsOff = "GPS OFF"
    override val gpsByTesla = "GPS off · Tesla speed"
    override val demoDrive = "DEMO DRIVE"
    override val holdRev = "HOLD · REV"
    override val soundOn = "SOUND ON"
    override val soundOff = "SOUND OFF"
    override val swipeHint = "Swipe left/right: skin   Swipe up/down: sound"
    override val pickSound = "Sound"
    override val pickSoundSub = "Tap to switch instantly; a short rev previews it while stopped · on the dash, swipe up/down for sound and left/right for the skin"
    override val close = "Close"
    override val accelResponse = "Throttle response"
    /**
     * `pct` goes in unformatted. `engineVolume`, `subBass` and `stereoWidth` neither clamp nor
     * check its range.
     */
    override fun engineVolume(pct: Int) = "Engine volume $pct%"
    override val immersive = "IMMERSIVE"
    override val immersiveNote = "For car speakers / Bluetooth: wide stereo exhaust plus subwoofer rumble you can feel. Keep it off on the phone speaker"
    override fun subBass(pct: Int) = "Subwoofer rumble $pct%"
    override fun stereoWidth(pct: Int) = "Stereo width $pct%"
    /**
     * A plus sign is added for zero and positive values, and negatives already carry their own
     * minus. 25 gives "Response offset +25ms", 0 gives "+0ms", and -40 gives "-40ms".
     */
    override fun leadAdj(ms: Int) = "Response offset ${if (ms >= 0) "+" else ""}${ms}ms"
    /**
     * Three parts joined by " · ": the delay (prefixed "Bluetooth" when `bt` is true), the motion
     * sensor state, and a fixed tuning hint. `imuState` 1 means learning and 2 means active, and
     * any other value, including 0, reads as no sensor. For example, 180 ms over Bluetooth with
     * state 2 gives "Bluetooth output delay 180ms · motion sensor active · sound late? …".
     */
    override fun latencyInfo(outMs: Int, bt: Boolean, imuState: Int) =
        "${if (bt) "Bluetooth output delay " else "Output delay "}${outMs}ms · " +
        (when (imuState) { 1 -> "motion sensor learning (accelerate/brake once or twice)"; 2 -> "motion sensor active"; else -> "no motion sensor" }) +
        " · sound late? move +, early? move −"
    override val inUse = "● Active"
    override val skin = "Dash"
    override val languageLabel = "Language"
    override val teslaTitle = "TESLA LINK"
    override val teslaIntro = "Connects to the car directly over Bluetooth and drives the gauges and sound from real speed, motor power and gear. No account, no internet. While linked, GPS is turned off and only Tesla speed is used."
    override val vinLabel = "VIN (17 characters)"
    override val vinHint = "e.g. LRW3E7FA1PC000000"
    override val vinWhere = "Find it under Controls > Software, at the lower-left of the windshield, or in the Tesla app"
    override val keyRole = "Key role to register"
    override val roleReadOnly = "Read-only (recommended)"
    override val roleDriver = "Driver"
    override val roleNote = "A read-only key can only read data; it cannot unlock or drive the car. If the car's firmware rejects it, register again as Driver."
    override val grantPermission = "Grant permission"
    override val connectOn = "Connect"
    override val connectOff = "Disconnect"
    override val pairWithCard = "Register this phone with key card"
    override val firstTimeOnly = "First time only"
    /**
     * The step numbers are written into the text itself, so reordering the entries means
     * renumbering them too.
     */
    override val steps = arrayOf(
        "1. Enter the VIN, sit in the car and tap Connect",
        "2. Tap 'Register this phone' and hold your key card on the center console",
        "3. Once registered it connects right away — after that just open the app",
    )
    /**
     * The " · registered" suffix is appended only when `paired` is true. Otherwise the line ends
     * with the id.
     */
    override fun keyIdLine(id: String, paired: Boolean) =
        "This phone's key ID: $id${if (paired) " · registered" else ""}"
    override val keyRemoveNote = "Remove it on the car screen under Locks > Keys"
    override val keyLimitNote = "A car accepts at most 3 phone keys at the same time"
    override val navDisplay = "Navigation display"
    override val menuTitle = "Menu"
    override val guideTitle = "How to use RevDash"
    /**
     * Each entry starts with a glyph or word, followed by spaces and the explanation, which keeps
     * the rows aligned as plain strings with no separate key field.
     */
    override val guideLines = arrayOf(
        "←  →   Swipe left/right on the dash to change the dashboard design",
        "↑  ↓   Swipe up/down to change the engine sound",
        "Hold   Long-press the dash to turn the sound on/off",
        "🔒      3 sounds and 1 dashboard are free. Pick a locked one and tap it to demo and buy",
        "▾      The button at the top center opens the menu: sound, design, Tesla link, demo",
        "Speed comes from GPS — please allow location. Link a Tesla over Bluetooth in the menu to use real speed and power",
        "While stopped, hold REV in the menu to rev the engine",
    )
    override val guideStart = "Start"

    // Touch guide pages: title to body
    override val guidePages = listOf(
        "Swipe sideways to change the dashboard" to
            "Put a finger anywhere inside the dotted area and swipe sideways. Five designs follow in turn: Luce, Classic, Digital, Sport and Ember. A locked design shows a padlock; tap it to try the demo and buy.",
        "Swipe up or down to change the engine sound" to
            "Swiping up or down moves to the next engine and shows its name briefly. Supercars, EVs, spaceships and fun sounds; three are free. While stopped, hold REV in the menu to hear it idle.",
        "Long-press to turn the sound off and on" to
            "Hold the dash for about a second for SOUND OFF, and again for SOUND ON. The app never changes your phone's volume; use the phone or car volume, or the engine volume slider in the menu.",
        "The ▾ at the top center is the menu" to
            "Sounds and dashboards, switching between GPS, Tesla and demo, immersive audio (stereo width and subwoofer for car speakers), throttle response and response offset all live here.",
        "Tap TESLA to link your car" to
            "TESLA chip at the top of the menu → enter the VIN → sit in the car and tap Connect → hold your key card on the center console to register the phone as a read-only key. From then on the app receives real speed, power and gear. Without a Tesla, speed comes from GPS, so please allow location.",
    )
    override val guideNext = "Next"
    override val guidePrev = "Back"
    override val guideSkip = "Skip"
    override val packTitle = "Downloading sound resources"
    /**
     * The percentage is inserted as given, while the size stated in the text is fixed and not
     * computed from anything.
     */
    override fun packProgress(pct: Int) = "Engine recordings and camera data $pct% · one-time download (about 14 MB)"
    override val packFailed = "Download failed. Check your connection and try again. Until then engines use the synthesized sound."
    override val packRetry = "Retry"
    override val packSkip = "Later"
    override val revStopped = "only while stopped"
    override val navDisplayNote = "When the car's navigation has a destination, the dash shows destination, remaining distance, arrival time, traffic delay and battery at arrival. Turn-by-turn directions are not exposed by the car. Demo mode shows a sample route."
    /**
     * Fractional minutes are dropped by `toInt` before the split on 60. For example, 125.7 becomes
     * 125 and shows "2 h 5 min", while 59.9 becomes 59 and stays "59 min" with no hour part.
     */
    override fun navEta(minutes: Float): String {
        val m = minutes.toInt()
        return if (m >= 60) "${m / 60} h ${m % 60} min" else "$m min"
    }
    override fun navArrive(clock: String) = "arrive $clock"
    /**
     * Like `navEnergy` below, this truncates toward zero instead of rounding, so a 4.9-minute
     * delay shows "+4 min".
     */
    override fun navDelay(minutes: Float) = "delay +${minutes.toInt()} min"
    override fun navEnergy(pct: Float) = "${pct.toInt()}% at arrival"
    override val navMirror = "Phone nav guidance"
    override val navMirrorNote = "Run Google Maps, TMAP, Naver or Kakao Navi on the phone and its turn-by-turn prompts ('300 m · Turn right' with the arrow) appear on the dash. Tesla's BLE link does not expose turn-by-turn, so phone navigation is needed. Allow 'Notification access' for RevDash in Settings."
    override val navMirrorGrant = "Allow notification access"
    override val camAlert = "Speed cameras"
    override val leadCam = "Lead car (camera)"
    override val leadCamNote = "Mount the phone with its rear camera facing the windshield and it detects the car ahead, drawing it with its distance on the Sport dash road. The detection model (4.6 MB) downloads once. Distance is an estimate; this is not a driver-assistance system."
    /**
     * `model` 1 means downloading and 3 means failed. Every other value, including 0 and 2, falls
     * through to the camera line. For example, model 2, active, 12 fps gives "Camera active · 12
     * fps", and `fps` is ignored when the camera is idle.
     */
    override fun leadCamState(model: Int, active: Boolean, fps: Int) = when (model) {
        1 -> "Downloading model…"
        3 -> "Model download failed (check internet)"
        else -> if (active) "Camera active · $fps fps" else "Camera idle"
    }
    /**
     * Only `count` varies. The 700 m radius is part of the fixed sentence.
     */
    override fun camAlertNote(count: Int) =
        "Within 700 m of one of $count enforcement cameras, exceeding the limit flashes the dash red and repeats a soft chime while you are over. GPS stays on for position even in Tesla mode. Data is OpenStreetMap-based and may be incomplete."
    /**
     * A limit of zero or below drops the number and its separator. Limit 50 at 320 m gives "CAMERA
     * 50 · 320 m", and limit 0 gives "CAMERA 320 m".
     */
    override fun camZone(limit: Int, distM: Int) =
        (if (limit > 0) "CAMERA $limit · " else "CAMERA ") + "$distM m"
    override val overSpeed = "OVER"
    override val carStatus = "Vehicle status & alerts"
    override val carStatusNote = "Reads tire pressures (with warnings), battery and range, open doors/trunk and temperatures, shows them under the dials and raises an alert with a chime when something is wrong. Warning lights the car does not expose (brakes, airbags…) are not available."
    /**
     * Index 0 to 3 maps to front left, front right, rear left, rear right. Any other index throws
     * `ArrayIndexOutOfBoundsException`, and a new array is built on every call.
     */
    override fun wheel(i: Int) = arrayOf("front left", "front right", "rear left", "rear right")[i]
    /**
     * Exhaustive over `Opening`, with short nouns that `openWhileDriving` turns into "… open".
     */
    override fun opening(o: Opening) = when (o) {
        Opening.DRIVER_FRONT -> "Driver door"
        Opening.PASSENGER_FRONT -> "Passenger door"
        Opening.DRIVER_REAR -> "Rear left door"
        Opening.PASSENGER_REAR -> "Rear right door"
        Opening.FRUNK -> "Frunk"
        Opening.TRUNK -> "Trunk"
    }
    /**
     * Wheel and pressure arrive as ready-made strings, so units and number formatting are decided
     * by the caller. `tireHard` and `tireLow` differ only in the leading wording.
     */
    override fun tireHard(wheel: String, p: String) = "Tire pressure warning · $wheel $p"
    override fun tireLow(wheel: String, p: String) = "Low tire pressure · $wheel $p"
    override fun openWhileDriving(what: String) = "$what open"
    /**
     * `km` is taken as already formatted text and inserted after the percentage.
     */
    override fun batteryLow(pct: Int, km: String) = "Battery low · $pct% · $km"
    override val tiresLabel = "TIRES"
    override val batteryLabel = "BATTERY"
    override val outsideLabel = "OUT"
    override val insideLabel = "IN"
    override val locked = "locked"
    override val unlocked = "unlocked"
    override val windowsOpen = "window open"
    override val usePsi = true
    override val store = "Store"
    override val storeSub = "Listen to sounds and preview dashboards before you buy · demo only, not your drive"
    override val tabSounds = "Sounds"
    override val tabSkins = "Dashboards"
    override val tabPacks = "Bundles"
    override fun buy(price: String) = "Buy $price"
    override val owned = "Owned"
    override val free = "Free"
    override val preview = "▶ Preview"
    override val previewStop = "■ Stop"
    override val previewing = "Previewing with a demo drive"
    override val previewingSkin = "Preview — animated by a demo drive"
    override val included = "Includes"
    override val storeOffline = "Google Play isn't reachable, so purchases are unavailable right now. Prices shown for reference"
    override val storePending = "Payment is pending. It unlocks automatically once complete"
    override val restore = "Restore purchases"
    override val unlockAllDebug = "Test: unlock all"
    override val lockedTapToOpen = "Buy in store"
    override val inStoreNote = "Free: V12 Bull · Electric GT · Kitty · Luce dashboard"
    override val tapToDemo = "Tap to hear the sound and see the dashboard move in a demo drive"
    override val demoRunning = "Demo · tap outside to stop"
    override val tapLock = "Tap the lock to demo and buy"

    /**
     * The short chip text. `SCANNING` and `HANDSHAKE` share "TESLA …", and `hz` is shown only in
     * `LIVE`, so a 10 Hz link reads "TESLA 10Hz".
     */
    override fun teslaBadge(s: TeslaState, hz: Int) = when (s) {
        TeslaState.OFF -> "TESLA"
        TeslaState.NEED_VIN -> "TESLA VIN"
        TeslaState.NO_PERMISSION -> "TESLA PERM"
        TeslaState.BT_OFF -> "BT OFF"
        TeslaState.SCANNING, TeslaState.HANDSHAKE -> "TESLA …"
        TeslaState.ASLEEP -> "TESLA IDLE"
        TeslaState.NOT_PAIRED -> "TESLA UNPAIRED"
        TeslaState.PAIRING -> "TAP CARD"
        TeslaState.LIVE -> "TESLA ${hz}Hz"
        TeslaState.ERROR -> "TESLA !"
    }
    /**
     * The longer form of each state. Unlike the badge, scanning and handshake get different
     * sentences.
     */
    override fun teslaState(s: TeslaState) = when (s) {
        TeslaState.OFF -> "Off"
        TeslaState.NEED_VIN -> "Enter the 17-character VIN"
        TeslaState.NO_PERMISSION -> "Nearby devices (Bluetooth) permission needed"
        TeslaState.BT_OFF -> "Phone Bluetooth is off"
        TeslaState.SCANNING -> "Looking for the car"
        TeslaState.HANDSHAKE -> "Authenticating with the car"
        TeslaState.ASLEEP -> "Waiting for the car"
        TeslaState.NOT_PAIRED -> "This phone is not registered as a key yet"
        TeslaState.PAIRING -> "Waiting for key card tap"
        TeslaState.LIVE -> "Receiving drive data"
        TeslaState.ERROR -> "Connection error"
    }
    /**
     * `NONE` gives an empty string. `NO_DRIVE_DATA` and `BLE_CLOSED` show `extra` in place of
     * their default when it is non-null, and `PARSE_FAIL` appends `extra`, or nothing if it is
     * null. Only the two fault details read `code`, passing it to `fault`; `FAULT_PRIVILEGE` adds
     * advice to register as Driver. All other details ignore both `code` and `extra`.
     */
    override fun teslaDetail(d: TeslaDetail, code: Int, extra: String?) = when (d) {
        TeslaDetail.NONE -> ""
        TeslaDetail.NO_DRIVE_DATA -> extra ?: "No drive data"
        TeslaDetail.PRESS_AGAIN -> "Tap again once connected"
        TeslaDetail.TAP_CARD -> "Hold the key card on the card reader in the center console"
        TeslaDetail.SCANNING -> "Scanning for the car's Bluetooth"
        TeslaDetail.NOT_FOUND -> "Car not found (are you nearby? are 3 other phone keys already connected?)"
        TeslaDetail.BLE_CLOSED -> extra ?: "Disconnected"
        TeslaDetail.PAIR_TIMEOUT -> "Key card window expired. Register again"
        TeslaDetail.NO_RESPONSE -> "No response — get in the car and wake the screen"
        TeslaDetail.PARSE_FAIL -> "Could not parse reply: ${extra ?: ""}"
        TeslaDetail.NOT_PAIRED -> "This phone is not registered with the car yet"
        TeslaDetail.FAULT -> fault(code)
        TeslaDetail.FAULT_PRIVILEGE -> fault(code) + " — try registering again as Driver"
        TeslaDetail.AUTH_MISMATCH -> "Vehicle authentication mismatch (check the VIN)"
    }
    /**
     * The branches compare against `Fault` constants, and several codes share one message, such as
     * internal, busy and timeout. A code matching none of them is shown as "Error " followed by
     * the raw number.
     */
    override fun fault(code: Int) = when (code) {
        Fault.UNKNOWN_KEY -> "Key not registered"
        Fault.INACTIVE_KEY -> "Key disabled"
        Fault.INSUFFICIENT_PRIVILEGES -> "Key lacks permission"
        Fault.INVALID_DOMAINS, Fault.INVALID_COMMAND -> "Unsupported by car software"
        Fault.INTERNAL, Fault.BUSY, Fault.TIMEOUT -> "Car is slow to respond"
        Fault.REMOTE_ACCESS_DISABLED -> "Mobile access disabled in the car"
        else -> "Error $code"
    }
}
