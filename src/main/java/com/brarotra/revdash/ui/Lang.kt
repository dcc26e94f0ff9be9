/*
 * Declares what every UI language table must supply. Most properties are fixed labels; a few are
 * other types: a Boolean, a list of string pairs and string arrays. Each abstract function returns
 * display text built from runtime values such as engine profiles, Tesla states, percentages,
 * distances, times and counts. Callers get a table through the companion: system picks a Language
 * from the device locale, and of maps that Language to its table. Every member is abstract, so a
 * new member must be supplied by each table before the code compiles.
 */
package com.brarotra.revdash.ui

import com.brarotra.revdash.audio.Category
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.tesla.Opening
import com.brarotra.revdash.tesla.TeslaDetail
import com.brarotra.revdash.tesla.TeslaState
import java.util.Locale

/**
 * Two string tables, one Lang base.
 */
abstract class Lang(val language: Language) {

    /**
     * These functions turn a domain value into display text, so each table chooses its own wording
     * for every case of that value.
     */
    abstract fun spec(p: EngineProfile): String
    abstract fun blurb(p: EngineProfile): String
    abstract fun name(p: EngineProfile): String
    abstract fun category(c: Category): String
    abstract fun skinName(s: Skin): String
    abstract fun opening(o: Opening): String
    abstract fun teslaState(s: TeslaState): String
    /**
     * The code and the extra string are passed along with the detail so the text can include them;
     * extra can be null, and each table must handle that case.
     */
    abstract fun teslaDetail(d: TeslaDetail, code: Int, extra: String?): String
    abstract fun teslaBadge(s: TeslaState, hz: Int): String

    // ---- tire monitor -------------------------------------------------

    abstract fun wheel(i: Int): String
    /**
     * The wheel and the pressure arrive as ready-made strings, so these functions only place them
     * into a sentence and do no number formatting.
     */
    abstract fun tireLow(wheel: String, p: String): String
    abstract fun tireHard(wheel: String, p: String): String

    // ---- menu chrome --------------------------------------------------

    abstract val menuTitle: String
    abstract val close: String
    abstract val languageLabel: String
    abstract val tabSounds: String
    abstract val tabSkins: String
    abstract val tabPacks: String
    abstract val included: String
    abstract val free: String
    abstract val owned: String
    /**
     * The price arrives already formatted, so the table never formats currency itself.
     */
    abstract fun buy(price: String): String

    abstract val packFailed: String
    abstract val packRetry: String
    abstract val packSkip: String

    abstract val packTitle: String

    /**
     * The percentage is a plain Int, and no range is enforced here; the table writes whatever
     * value it is given.
     */
    abstract fun packProgress(pct: Int): String
    abstract val pairWithCard: String
    /**
     * The paired flag lets the same line read differently before and after pairing.
     */
    abstract fun keyIdLine(id: String, paired: Boolean): String
    abstract val keyRole: String
    abstract val keyLimitNote: String
    abstract fun stereoWidth(pct: Int): String
    abstract fun subBass(pct: Int): String
    abstract fun engineVolume(pct: Int): String
    /**
     * The model and the state are raw Ints here, so each table decides how to describe every value
     * it may receive.
     */
    abstract fun leadCamState(model: Int, active: Boolean, fps: Int): String
    /**
     * Output latency is in milliseconds; bt and imuState let the text describe the current audio
     * route and sensor state.
     */
    abstract fun latencyInfo(outMs: Int, bt: Boolean, imuState: Int): String
    abstract val teslaTitle: String
    abstract val teslaIntro: String

    // ---- first-run guide ---------------------------------------------

    abstract val guideTitle: String
    /**
     * Each guide page is a pair of two strings. The guide lines and steps that follow are plain
     * arrays.
     */
    abstract val guidePages: List<Pair<String, String>>
    abstract val guideLines: Array<String>
    abstract val steps: Array<String>
    abstract val guideNext: String
    abstract val guidePrev: String
    abstract val guideStart: String
    abstract val guideSkip: String

    abstract fun engineInfo(p: EngineProfile): String
    abstract val soundOn: String
    abstract val soundOff: String
    abstract val immersive: String
    abstract val pickSound: String
    abstract val skin: String
    abstract val navDisplay: String
    abstract val navMirror: String
    abstract val navMirrorNote: String
    abstract val navMirrorGrant: String

    abstract val leadCam: String
    abstract val locked: String
    abstract val lockedTapToOpen: String

    abstract val swipeHint: String

    abstract val leadCamNote: String

    abstract val immersiveNote: String

    abstract val camAlert: String

    abstract fun camAlertNote(count: Int): String

    abstract fun camZone(limit: Int, distM: Int): String

    abstract val demoDrive: String
    abstract val tapToDemo: String
    abstract val demoRunning: String
    abstract val gpsByTesla: String
    abstract val gpsOff: String
    /**
     * The minutes are a Float, so rounding and unit wording are left to each table.
     */
    abstract fun navEta(minutes: Float): String
    abstract fun navEnergy(pct: Float): String
    abstract fun navArrive(clock: String): String
    abstract fun navDelay(minutes: Float): String

    /**
     * The distance arrives as a string, already formatted by the caller.
     */
    abstract fun batteryLow(pct: Int, km: String): String
    abstract val needLocation: String
    abstract val storeOffline: String

    abstract val firstTimeOnly: String
    abstract val grantPermission: String
    abstract val inUse: String
    abstract fun openWhileDriving(what: String): String

    abstract val accelResponse: String
    abstract val sensitivity: Array<String>

    abstract val tapLock: String
    abstract val unlocked: String
    abstract val revStopped: String
    abstract val holdRev: String
    abstract val previewing: String
    abstract val pickSoundSub: String
    abstract val preview: String
    abstract val previewStop: String
    abstract val previewingSkin: String
    abstract val inStoreNote: String

    abstract val vinLabel: String
    abstract val vinHint: String
    abstract val vinWhere: String
    abstract val restore: String
    abstract val store: String
    abstract val storeSub: String
    abstract val storePending: String

    abstract val carStatus: String
    abstract val carStatusNote: String
    abstract val batteryLabel: String
    abstract val insideLabel: String
    abstract val outsideLabel: String
    abstract val tiresLabel: String

    abstract val windowsOpen: String

    /**
     * A numeric fault code becomes text, so unknown codes must also produce something printable.
     */
    abstract fun fault(code: Int): String

    abstract val keyRemoveNote: String

    /**
     * This is a Boolean, not text. It lets each table pick the tire-pressure unit, so the unit
     * follows the chosen language.
     */
    abstract val usePsi: Boolean

    abstract val overSpeed: String

    abstract val roleNote: String
    abstract val roleDriver: String
    abstract val roleReadOnly: String
    abstract val navDisplayNote: String

    abstract val connectOn: String
    abstract val connectOff: String
    /**
     * The adjustment is in milliseconds and can be shown with its sign.
     */
    abstract fun leadAdj(ms: Int): String

    abstract val unlockAllDebug: String

    /**
     * The check in system compares only the locale's language part, so regional variants such as
     * ko-KR also select Korean.
     */
    companion object {
        /**
         * This when has no else branch, so adding a Language constant fails to compile until it is
         * mapped here.
         */
        fun of(l: Language): Lang = when (l) {
            Language.KO -> Ko
            Language.EN -> En
        }

        /** Korean only if the phone's locale language is Korean,
         *  everything else gets English. */
        fun system(): Language =
            if (Locale.getDefault().language == "ko") Language.KO else Language.EN
    }
}
