/*
 * Holds the dash screen's state and exposes it to the Compose UI as observable fields. It owns the
 * drive model, engine synth, data sources, store entitlements and preferences. The frame loop
 * calls tick(dt), which picks a speed source (demo, Tesla link or GPS), fuses IMU acceleration and
 * tracks audio output latency. It then steps the drive model, feeds the synth and publishes a new
 * DashFrame before refreshing alerts, the camera guard and the start sequence. resume() and
 * pause() start and stop the sources, and resume() also runs the one-time splash. Each setter
 * writes both Compose state and SharedPreferences.
 */
package com.brarotra.revdash

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.audio.EngineProfiles
import com.brarotra.revdash.audio.EngineSynth
import com.brarotra.revdash.audio.IntroClip
import com.brarotra.revdash.audio.SampleBanks
import com.brarotra.revdash.audio.SoftChime
import com.brarotra.revdash.drive.DemoDrive
import com.brarotra.revdash.drive.DriveModel
import com.brarotra.revdash.drive.GpsSource
import com.brarotra.revdash.drive.LagEstimator
import com.brarotra.revdash.drive.MotionSource
import com.brarotra.revdash.drive.SpeedGuard
import com.brarotra.revdash.nav.CamInfo
import com.brarotra.revdash.nav.NavHint
import com.brarotra.revdash.nav.NavMirror
import com.brarotra.revdash.nav.NavStep
import com.brarotra.revdash.nav.Turn
import com.brarotra.revdash.net.Telemetry
import com.brarotra.revdash.res.ResourcePack
import com.brarotra.revdash.store.Catalog
import com.brarotra.revdash.store.Entitlements
import com.brarotra.revdash.store.PlayBilling
import com.brarotra.revdash.store.StoreItem
import com.brarotra.revdash.tesla.RouteInfo
import com.brarotra.revdash.tesla.Shift
import com.brarotra.revdash.tesla.TeslaLink
import com.brarotra.revdash.tesla.VehicleStatus
import com.brarotra.revdash.ui.En
import com.brarotra.revdash.ui.Lang
import com.brarotra.revdash.ui.Language
import com.brarotra.revdash.ui.Skin
import com.brarotra.revdash.vision.LeadCarDetector
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

/** Empfindlichkeitsstufen, zyklisch durchgeschaltet. */
val SENSITIVITY = floatArrayOf(0.6f, 1.0f, 1.7f)

/**
 * Dash controller — Compose UI는 이 객체의 state만 구독한다.
 * 텔레메트리: Tesla BLE(가능 시) → 없으면 GPS. IMU는 융합 전용.
 */
class DashController(context: Context) {

    // Keeps the application context, so this long-lived object does not hold on to an activity.
    private val context: Context = context.applicationContext
    // Single preferences file for all user settings; each setter below writes its own key here.
    private val prefs = context.getSharedPreferences("revdash", Context.MODE_PRIVATE)
    // Entitlements live in a separate "store" preferences file and gate the restored profile and
    // skin below.
    val ent = Entitlements(context.getSharedPreferences("store", Context.MODE_PRIVATE))
    // Billing gets the same entitlements object; the second init block connects it.
    val billing = PlayBilling(context, ent)
    private val synth = EngineSynth()
    // Shared by the camera-DB loader thread, updateGuard and the cam getters.
    val guard = SpeedGuard()

    init {
        // 카메라 DB: 다운로드된 팩이 있으면 그것을, 없으면 번들 에셋을 백그라운드로 로드.
        Thread {
            // A downloaded pack file wins over the bundled asset; any failure is swallowed, so
            // camera warnings simply have no data.
            try {
                val file = File(context.filesDir, "packs/cams.bin")
                val stream: InputStream = if (file.exists()) FileInputStream(file) else context.assets.open("cams.bin")
                guard.load(stream)
            } catch (_: Throwable) {}
        }.apply { isDaemon = true }.start()
        // The synth is seeded from the same keys and defaults that the immersive state fields read
        // further down, so both sets of defaults must stay equal.
        synth.immersive.enabled = prefs.getBoolean("immersive", false)
        synth.immersive.sub = prefs.getFloat("subBass", 0.7f)
        synth.immersive.width = prefs.getFloat("width", 0.6f)
    }

    private val drive = DriveModel()
    private val demo = DemoDrive()
    // Tesla samples are dropped in demo mode; power is optional and forwarded only when present.
    val tesla = TeslaLink(context) { kmh, power, atSec -> if (!demoMode) {
        drive.onSpeedSample(kmh, atSec)
        if (power != null) drive.onPowerSample(power.toFloat(), atSec)
    } }
    // GPS speed feeds the model only outside demo and Tesla mode; in Tesla mode GPS serves just
    // the camera guard.
    val gps = GpsSource(context) { mps, atSec -> if (!demoMode && !teslaMode) drive.onSpeedSample(mps, atSec) }
    private val motion = MotionSource(context)
    private val audioManager = context.getSystemService(AudioManager::class.java)

    var frame by mutableStateOf(DashFrame())
        private set
    // A stored engine that is not owned falls back to the default profile at startup.
    var profile by mutableStateOf(EngineProfiles.byId(prefs.getString("engine", null))
        .let { if (ent.soundOwned(it.id)) it else EngineProfiles.default })
        private set
    var demoMode by mutableStateOf(false)
        private set
    var muted by mutableStateOf(prefs.getBoolean("muted", false))
        private set
    var volume by mutableFloatStateOf(prefs.getFloat("volume", 0.8f))
        private set
    // An index into SENSITIVITY, not the factor itself, so it must stay within 0..2.
    var sensitivity by mutableIntStateOf(prefs.getInt("sens", 1))
        private set
    /** 몰입(스테레오) 모드 토글. */
    var immersive by mutableStateOf(prefs.getBoolean("immersive", false))
        private set
    /** 몰입 모드 서브베이스. */
    var subBass by mutableFloatStateOf(prefs.getFloat("subBass", 0.7f))
        private set
    /** 몰입 모드 스테레오 폭. */
    var stereoWidth by mutableFloatStateOf(prefs.getFloat("width", 0.6f))
        private set
    /** 엔진음 선행 시간 사용자 보정(초). */
    var leadAdj by mutableFloatStateOf(prefs.getFloat("leadAdj", 0.0f))
        private set
    /** 오디오 출력 지연(ms) — BT 출력이면 최소 200ms 로 본다. */
    var outLatencyMs by mutableIntStateOf(0)
        private set
    var btOutput by mutableStateOf(false)
        private set
    var imuState by mutableIntStateOf(0) // 0 꺼짐 / 1 보정중 / 2 사용중
        private set
    private val lag = LagEstimator()
    /** IMU 대비 소스 가속 지연 추정치(ms). -1 = 아직 측정 안 됨. */
    var bleLagMs by mutableIntStateOf(-1)
        private set
    var pickerOpen by mutableStateOf(false)
    /** 첫 실행 사용법 가이드. */
    var guideOpen by mutableStateOf(!prefs.getBoolean("guideShown", false))
        private set

    // Each setter updates three things together: the Compose state, the live synth setting and the
    // stored preference.
    fun switchImmersive(on: Boolean) {
        immersive = on
        synth.immersive.enabled = on
        prefs.edit().putBoolean("immersive", on).apply()
    }
    fun updateSubBass(v: Float) {
        subBass = v; synth.immersive.sub = v
        prefs.edit().putFloat("subBass", v).apply()
    }
    fun updateStereoWidth(v: Float) {
        stereoWidth = v; synth.immersive.width = v
        prefs.edit().putFloat("width", v).apply()
    }
    // Takes effect at the next latency poll in tick, where it is added into drive.leadSec.
    fun updateLeadAdj(v: Float) {
        leadAdj = v
        prefs.edit().putFloat("leadAdj", v).apply()
    }
    // Also closes the picker so the guide and picker are not left stacked.
    fun dismissGuide() {
        guideOpen = false
        pickerOpen = false
        prefs.edit().putBoolean("guideShown", true).apply()
    }
    // An unowned stored skin falls back to LUCE, mirroring the engine fallback.
    var skin by mutableStateOf(Skin.byId(prefs.getString("skin", null))
        .let { if (ent.skinOwned(it)) it else Skin.LUCE })
        private set
    /** 스킨 전환 방향: +1 다음, -1 이전. */
    var skinDir by mutableIntStateOf(1)
        private set
    // Either "auto" or a Language code; the lang getter resolves it.
    var langSetting by mutableStateOf(prefs.getString("lang", "auto") ?: "auto")
        private set
    var hint by mutableStateOf<Toast?>(null)
        private set
    private var hintUntil = 0.0
    // Origin for frame.time, splash timing and telemetry "t", all in monotonic seconds.
    private val startT = now()
    var previewing by mutableStateOf(false)
        private set
    var previewFrame by mutableStateOf(DashFrame())
        private set
    // A separate model and demo, so a preview never disturbs the real drive model or the trip
    // counters.
    private val previewDrive = DriveModel()
    private val previewDemo = DemoDrive()
    private var previewAcc = 0f
    private var previewUntilT = 0.0

    // Runs after the fields above exist. It pushes the restored settings into the drive model and
    // synth, then shows the current sound's toast.
    init {
        billing.connect()
        loadBanks()
        // When the pack sync reports an update, its callback reloads the banks and cameras again.
        if (ResourcePack.needsDownload(context)) syncPacks()
        drive.profile = profile
        drive.sensitivity = SENSITIVITY[sensitivity]
        synth.voice.profile = profile
        synth.voice.volume = volume
        synth.muted = muted
        showSoundToast()
    }

    var teslaOpen by mutableStateOf(false)
    var navDisplay by mutableStateOf(prefs.getBoolean("nav", true))
        private set
    var carStatusOn by mutableStateOf(prefs.getBoolean("vstatus", true))
        private set
    var navMirrorOn by mutableStateOf(prefs.getBoolean("navMirror", false))
        private set
    fun switchNavDisplay(on: Boolean) {
        navDisplay = on; prefs.edit().putBoolean("nav", on).apply()
    }

    /** 차 상태 패널: 데모면 합성 상태, Tesla 실연결이면 차량 보고. */
    val vehicleStatus: VehicleStatus?
        get() = when {
            // Order matters: the toggle wins, then demo data, then a live Tesla link.
            !carStatusOn -> null
            demoMode -> demoStatus(frame)
            tesla.live -> tesla.status
            else -> null
        }

    /** 네비 카드(경로/목적지). 데모에선 합성, 아니면 Tesla 실연결 시에만. */
    val route: RouteInfo?
        get() = when {
            !navDisplay -> null
            // Demo figures shrink with distance. At 1 km the second value is 12 and the third is
            // 11.4; the third never drops below 0.1.
            demoMode -> RouteInfo(
                if (lang.language == Language.KO) "강남역 (데모)" else "Gangnam Station (demo)",
                18f - frame.distanceKm * 6f, (12.4f - frame.distanceKm).coerceAtLeast(0.1f), 3f, 42f)
            tesla.live -> tesla.route
            else -> null
        }

    /** 턴바이턴 안내 요약 — 알림 미러(데모에선 합성). */
    val navHint: NavHint?
        get() = when {
            // Outside demo mode the mirrored notification hint is returned as-is, even without a
            // Tesla link.
            !navMirrorOn -> null
            demoMode -> demoNavHint()
            else -> NavMirror.hint
        }

    /** 시동 시퀀스 중 REV 요청. */
    private var startRev = false

    /** REV 버튼을 누르고 있는 동안 true. */
    var revButton = false

    /** 데모: 구간(24초)마다 다른 턴 + 다음 카드 큐, 첫 카드 거리는 10m 단위로 감소. */
    private fun demoNavHint(): NavHint? {
        // No hint for the first 6 s. At tripSec 42: f=36, idx=1, t=0.5, and the queue takes steps
        // 1, 2 and 3. The first distance is ((0.5·1200)/10).toInt()·10 = 600 m.
        if (frame.tripSec < 6f) return null
        val steps = listOf(
            Turn.RIGHT to 800,
            Turn.STRAIGHT to 1200,
            Turn.LEFT to 400,
            Turn.SLIGHT_RIGHT to 600,
            Turn.EXIT to 900,
            Turn.UTURN to 300,
        )
        val f = frame.tripSec - 6f
        val idx = (f / 24f).toInt()
        val t = (f % 24f) / 24f // 0..1 within this leg
        val queue = (0..2).map { k ->
            val (turn, base) = steps[(idx + k) % steps.size]
            // Only the current card counts down, in 10 m steps, and it never shows 0.
            val dist = if (k == 0) (((1f - t) * base / 10f).toInt() * 10).coerceAtLeast(10) else base
            NavStep(turn, dist)
        }
        // The street rotates with the same leg index as the turns.
        val street = listOf("테헤란로", "강남대로", "논현로", "올림픽대로", "하이패스 진입", "도산대로")[idx % 6]
        return NavHint(
            "${queue[0].distM}m",
            street,
            null, "demo",
            System.currentTimeMillis(),
            queue)
    }
    // Queried on every read, so it reflects permission changes made in system settings.
    val navMirrorGranted: Boolean get() = NavMirror.isEnabled(context)
    fun switchCarStatus(on: Boolean) {
        carStatusOn = on; prefs.edit().putBoolean("vstatus", on).apply()
    }
    fun switchNavMirror(on: Boolean) {
        navMirrorOn = on; prefs.edit().putBoolean("navMirror", on).apply()
    }
    fun openNavMirrorSettings() = NavMirror.openSettings(context)

    /** 근접 카메라(과속/구간) 경고 — 사용자 토글. */
    var camAlertOn by mutableStateOf(prefs.getBoolean("camAlert", true))
        private set
    var leadCamOn by mutableStateOf(prefs.getBoolean("leadCam", false))
        private set
    val leadCam = LeadCarDetector(context)

    fun switchLeadCam(on: Boolean) {
        leadCamOn = on
        prefs.edit().putBoolean("leadCam", on).apply()
        // Releases the camera as soon as lead detection is switched off.
        if (!on) leadCam.unbind()
    }
    fun switchCamAlert(on: Boolean) {
        camAlertOn = on; prefs.edit().putBoolean("camAlert", on).apply()
        // Feeds the guard an empty, not-over reading, because updateGuard stops updating it once
        // the toggle is off.
        if (!on) guard.demo(null, false, 0.0)
    }
    /** 현재 속도가 근접 카메라 제한을 넘었는가. */
    val speedOver: Boolean get() = camAlertOn && guard.over
    val camNear: SpeedGuard.Near?
        get() = if (camAlertOn) guard.near else null
    val camCount: Int get() = guard.count

    // True when paired and enabled even if the link is not currently live; tick and resume use it
    // to keep GPS off.
    val teslaMode: Boolean get() = tesla.enabled && tesla.paired
    // ── 자원 팩 ──
    val packState get() = ResourcePack.state
    val packProgress get() = ResourcePack.progress
    val packError get() = ResourcePack.error
    /** 자원 팩 동기화. force=true 면 강제. 갱신되면 샘플 뱅크와 카메라 DB를 다시 로드. */
    fun syncPacks(force: Boolean = false) {
        // The callback flag is true only when something was updated.
        ResourcePack.sync(context, force) {
            if (it) {
                loadBanks()
                reloadCams()
            }
        }
    }
    private fun loadBanks() {
        // Decodes the banks on a low-priority daemon thread so the frame loop is not blocked and
        // the process is not kept alive.
        Thread({
            SampleBanks.loadAll(SampleBanks.allNames) { n ->
                ResourcePack.open(context, "$n.bin")
            }
        }, "sample-banks").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }
    private fun reloadCams() {
        try {
            // Unlike the first init, a missing pack yields null here and the current camera data
            // is kept.
            ResourcePack.open(context, "cams.bin")?.let { guard.load(it) }
        } catch (_: Throwable) {}
    }

    fun buy(activity: android.app.Activity, sku: String) {
        billing.buy(activity, sku)
    }
    /** The store, when open, and the item it was opened on. */
    var storeOpen by mutableStateOf(false)
    var storeItem by mutableStateOf<StoreItem?>(null)
    fun openStore(item: StoreItem?) { storeItem = item; storeOpen = true }

    /** An engine card: selects its sound; a locked one closes the picker and opens the store on it. */
    fun openEngine(p: EngineProfile) {
        selectProfile(p)
        // A locked sound is still selected, so preview can play it, but tick keeps the synth
        // silent until a preview runs.
        if (!ent.soundOwned(p.id)) { pickerOpen = false; openStore(Catalog.soundItem(p.id)) }
    }

    // A setting that matches no Language code falls back to the system language.
    val lang: Lang get() = Lang.of(Language.entries.firstOrNull { it.code == langSetting } ?: Lang.system())
    /** 현재 엔진음이 잠김 상태인가. */
    val lockedSound get() = !ent.soundOwned(profile.id)
    val lockedSkin get() = !ent.skinOwned(skin)
    val locked get() = lockedSound || lockedSkin

    // Copies the current profile and sensitivity into the preview model and resets it; tick ends
    // the preview after the given seconds.
    fun startPreview(seconds: Double = 30.0) {
        previewDrive.profile = profile; previewDrive.sensitivity = SENSITIVITY[sensitivity]
        previewDemo.reset(); previewDrive.reset()
        previewAcc = 0f; previewing = true; previewUntilT = now() + seconds
    }
    fun stopPreview() { previewing = false }

    // ── 생명주기 ──
    private var resumed = false
    private var splashStarted = false
    private var splashAt = 0.0
    private var introClip: IntroClip? = null
    private var crankClip: IntroClip? = null

    fun resume() {
        resumed = true
        // Tesla 연결 시 GPS는 카메라 경고가 켜진 경우에만.
        if (!teslaMode || camAlertOn) gps.start()
        // The Tesla link starts even when GPS is the speed source; its samples are ignored unless
        // teslaMode holds.
        tesla.start(); synth.start(); motion.start()
        // 스플래시 1회: 엔진 게이트를 닫고 인트로/크랭크 클립을 백그라운드 디코드한 뒤 인트로 재생.
        if (splashOpen && !splashStarted) {
            splashStarted = true
            // A closed engine gate keeps the engine voice quiet under the splash until the start
            // sequence opens it.
            synth.engineGate = 0f
            splashAt = now()
            Thread {
                try {
                    introClip = IntroClip.load(context.assets.open("intro.bin"))
                    crankClip = IntroClip.load(context.assets.open("crank.bin"))
                } catch (_: Throwable) {}
                // The delayed post rechecks splashOpen and muted at play time. If the splash was
                // dismissed, sound was muted or decoding failed, no intro plays.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (splashOpen && !muted) introClip?.let { synth.playClip(it) }
                }, 350L)
            }.apply { isDaemon = true }.start()
        }
    }
    /** 스플래시 종료 → 인트로를 끊고 크랭크 재생, 시동 시퀀스 시작. */
    fun startFromSplash() {
        // Ignores repeated calls once the splash is closed.
        if (!splashOpen) return
        splashOpen = false
        synth.clips.stop()
        if (!muted) crankClip?.let { synth.playClip(it) }
        // A slower gate time constant is used during the start sequence and restored to 0.8 when
        // it ends; setting startSeqAt arms tickStartSeq.
        synth.gateTau = 0.5f; startSeqAt = now()
    }
    /** 시동 시퀀스: 3.9초 뒤 엔진 게이트를 열고, 5초 뒤 종료. */
    private fun tickStartSeq(t: Double) {
        // Negative means no sequence is running.
        val s = startSeqAt; if (s < 0.0) return
        val dt = t - s
        // With startSeqAt at 10.0, the gate opens on the first tick at or after 13.9 and the
        // sequence ends after 15.0.
        if (dt >= 3.9 && synth.engineGate < 1f) synth.engineGate = 1f
        startRev = false
        if (dt > 5.0) {
            startSeqAt = -1.0; synth.gateTau = 0.8f
        }
    }
    private var teleAcc = 0f; private var teleFlushAcc = 0f
    /** 텔레메트리: ~10초마다, 실제 주행/Tesla 연결 중에만 — 튜닝/지연 진단용. */
    private fun collectTelemetry(t: Double, dt: Float) {
        if (demoMode) return
        teleAcc += dt; teleFlushAcc += dt
        // The accumulator resets to 0, so a record is taken at most once per 10 s of frame time
        // and only while driving faster than 3 km/h or while the link is live.
        if (teleAcc >= 10f) {
            teleAcc = 0f
            if (drive.speedKmh > 3f || tesla.live) {
                // The estimate is a (milliseconds, correlation) pair; bleLagMs keeps its old value
                // when none is available.
                val br = lag.estimate(); if (br != null) bleLagMs = br.first
                Telemetry.record(JSONObject()
                    .put("t", (t - startT).toInt())
                    .put("mode", if (teslaMode) "tesla" else "gps")
                    .put("live", tesla.live).put("rateHz", tesla.rateHz)
                    .put("rttMs", tesla.rttMs.toInt()).put("outMs", outLatencyMs)
                    .put("bt", btOutput).put("leadMs", (drive.leadSec * 1000).toInt())
                    .put("leadAdjMs", (leadAdj * 1000).toInt())
                    .put("imu", imuState).put("imuConf", (imuConf * 100).toInt())
                    .put("imuA", "%.2f".format(Locale.US, imuA))
                    .put("srcA", "%.2f".format(Locale.US, drive.sourceAccel))
                    .put("bleLagMs", br?.first ?: -1)
                    .put("bleLagCorr", br?.let { "%.2f".format(Locale.US, it.second) } ?: "")
                    .put("kmh", drive.speedKmh.toInt()).put("kw", drive.powerKw?.toInt() ?: -999)
                    .put("load", "%.2f".format(Locale.US, drive.load)).put("sound", profile.id)
                    .put("immersive", immersive)
                    .put("gps", gps.state.name))
            }
        }
        // Flushes every 60 s of non-demo time, whether or not anything was recorded.
        if (teleFlushAcc >= 60f) { teleFlushAcc = 0f; Telemetry.flush(context) }
    }

    // Stops every source and the synth and flushes pending telemetry.
    fun pause() { resumed = false; gps.stop(); tesla.stop(); synth.stop(); motion.stop(); Telemetry.flush(context) }

    // ── 상태 업데이트 ──
    fun selectProfile(p: EngineProfile) {
        // A real selection ends any running preview.
        if (previewing) stopPreview()
        profile = p; drive.profile = p; synth.voice.profile = p
        prefs.edit().putString("engine", p.id).apply()
        // 정지 중이면 잠깐 REV 를 걸어 새 엔진음을 바로 들려준다.
        if (frame.stopped) previewUntil = now() + 0.55
    }
    private var previewUntil = 0.0
    fun cycleProfile(step: Int) {
        val list = EngineProfiles.all
        // Wraps in both directions. With 5 profiles, index 0 and step -1 give (0-1+5)%5 = 4.
        selectProfile(list[(list.indexOf(profile) + step + list.size) % list.size])
    }
    fun selectSkin(s: Skin) {
        if (previewing) stopPreview()
        // A move to the same or a later index counts as forward.
        skinDir = if (Skin.entries.indexOf(s) >= Skin.entries.indexOf(skin)) 1 else -1
        skin = s; prefs.edit().putString("skin", s.id).apply()
    }
    fun cycleSkin(step: Int) {
        val list = Skin.entries
        val cur = list.indexOf(skin)
        selectSkin(list[(cur + step + list.size) % list.size])
        skinDir = if (step >= 0) 1 else -1
    }

    /** 스킨 전환 + 이름 토스트. */
    fun swipeSkin(step: Int) {
        cycleSkin(step)
        // The toast uses the En skin name whatever the language setting.
        showHint(Toast(En.skinName(skin)))
    }
    /** 사운드 전환 + 이름/스펙 토스트(1.8s). */
    fun swipeSound(step: Int) { cycleProfile(step); showSoundToast() }
    fun showSoundToast() { showHint(Toast(profile.nameEn, profile.specEn), 1.8) }
    fun showHint(t: Toast, seconds: Double = 1.4) {
        // tick clears the hint once now() passes hintUntil.
        hint = t; hintUntil = now() + seconds
    }
    fun setLanguage(code: String) { langSetting = code; prefs.edit().putString("lang", code).apply() }
    // Both directions restart the demo drive and zero the trip.
    fun toggleDemo() { demoMode = !demoMode; demo.reset(); resetTrip() }
    fun toggleMuteWithToast() {
        toggleMute()
        showHint(Toast(if (muted) "SOUND OFF" else "SOUND ON"))
    }
    fun toggleMute() {
        muted = !muted; synth.muted = muted; prefs.edit().putBoolean("muted", muted).apply()
    }
    fun updateVolume(v: Float) { volume = v; synth.voice.volume = v; prefs.edit().putFloat("volume", v).apply() }
    // i must be a valid SENSITIVITY index, or the lookup throws.
    fun updateSensitivity(i: Int) { sensitivity = i; drive.sensitivity = SENSITIVITY[i]; prefs.edit().putInt("sens", i).apply() }
    fun resetTrip() { drive.reset(); tripSec = 0.0; stopSec = 0.0 }

    // Monotonic seconds, unaffected by wall-clock changes.
    private fun now() = SystemClock.elapsedRealtimeNanos() / 1e9

    // ── 틱 (프레임 루프에서 호출) ──
    private var tripSec = 0.0
    private var stopSec = 0.0
    private var latencyPoll = 0f

    private var camGpsStarted = false
    private var imuConf = 0f
    private var imuA = 0f
    private var demoSampleAcc = 0f

    fun tick(dt: Float) {
        val t = now()
        // Expires the toast using the same clock as showHint.
        if (hint != null && t > hintUntil) hint = null

        // 속도 소스: 데모 / Tesla(GPS는 카메라 경고용으로만) / GPS.
        if (demoMode) {
            demo.step(dt)
            demoSampleAcc += dt                         // 10Hz 로 샘플 공급
            // The accumulator resets to 0 instead of subtracting, so the overshoot is dropped and
            // the feed runs at or below 10 Hz.
            if (demoSampleAcc >= 0.1f) { demoSampleAcc = 0f; drive.onSpeedSample(demo.speedMps, t) }
        } else if (teslaMode) {
            // In Tesla mode, GPS follows the camera toggle every tick; it restarts only while
            // resumed, so a paused screen stays off.
            if (!camAlertOn) gps.stop()
            else if (resumed) gps.start()
        } else {
            if (resumed) gps.start()
            // refresh runs only when GPS is the speed source.
            gps.refresh()
        }
        // REV is held if any source asks for it: the button, the start request, the demo script or
        // the selection blip.
        drive.revHeld = revButton || startRev || (demoMode && demo.revHeld) || t < previewUntil
        // IMU: 보정된 전후 가속을 드라이브 모델에 융합.
        if (!demoMode && motion.available) {
            var cal: Boolean; var a = 0f; var j = 0f
            var last = 0.0
            val f = motion.fusion
            // Reads the fusion fields under its lock so a, j, last and confidence come from one
            // consistent snapshot; setReference first hands it the model's source acceleration.
            synchronized(f) {
                f.setReference(drive.sourceAccel); cal = f.calibrated
                a = f.forwardAccel; j = f.jerk; last = f.lastAt
                imuConf = f.confidence
            }
            // Only calibrated samples fresher than 0.5 s reach the drive model.
            if (cal && t - last < 0.5) drive.onMotionSample(a, j, last)
            // 1 means calibrating and 2 means in use; demo mode or no sensor gives 0.
            imuState = if (cal) 2 else 1
            imuA = a
            // Feeds the lag estimator only with calibrated samples.
            if (cal) lag.push(dt, a, drive.sourceAccel)
        } else imuState = 0
        // 오디오 출력 지연 추적 ~1Hz.
        latencyPoll += dt
        // Polls about once a second.
        if (latencyPoll > 1f) {
            latencyPoll = 0f
            // Any A2DP output counts as Bluetooth; a failed query counts as not Bluetooth.
            btOutput = try {
                audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    ?.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP } == true
            } catch (_: Throwable) { false }
            var hwLat = synth.outputLatencySec
            // A Bluetooth output reporting under 0.1 s is treated as 0.2 s.
            if (btOutput && hwLat < 0.1f) hwLat = 0.2f
            outLatencyMs = (hwLat * 1000).toInt()
            // With Bluetooth at 0.2 s and leadAdj 0, lead = 0.2 + 0.12 = 0.32 s. The result is
            // clamped to 0..1.2 s.
            drive.leadSec = (hwLat + 0.12f + leadAdj).coerceIn(0f, 1.2f)
        }
        drive.tick(t, dt)
        collectTelemetry(t, dt)
        // Preview expiry is checked before silencing, so a locked sound goes quiet on the same
        // tick.
        if (previewing && t > previewUntilT) previewing = false
        // 잠긴 엔진음은 미리듣기 중에만 소리를 낸다.
        synth.silent = lockedSound && !previewing
        // During a preview, the synth follows the preview model and only frame.time advances. The
        // early return skips trip counters, alerts, the camera guard, the nav tick, the splash
        // timer and the start sequence, while the real drive model and telemetry above still run.
        if (previewing) {
            previewDemo.step(dt); previewAcc += dt
            if (previewAcc >= 0.1f) { previewAcc = 0f; previewDrive.onSpeedSample(previewDemo.speedMps, t) }
            previewDrive.revHeld = previewDemo.revHeld
            previewDrive.tick(t, dt)
            synth.voice.profile = profile
            synth.voice.apply {
                rpmTarget = previewDrive.rpm; loadTarget = previewDrive.load
                overrun = previewDrive.overrun; speedKmh = previewDrive.speedKmh
                shiftCount = previewDrive.shiftCount
            }
            val stopped = previewDrive.speedKmh < 3f
            // Fixed showcase values. Above 20 km/h the lead distance swings between 14 and 50 m
            // (32 ± 18).
            previewFrame = DashFrame(
                speedKmh = previewDrive.speedKmh, rpm = previewDrive.rpm,
                gear = previewDrive.gearLabel, load = previewDrive.throttle,
                accelG = previewDrive.accel / 9.81f, maxKmh = previewDrive.maxKmh,
                distanceKm = (previewDrive.distanceM / 1000).toFloat(), stopped = stopped,
                limiter = previewDrive.limiter, estKw = previewDrive.estKw,
                odometerKm = 42195f, time = (t - startT).toFloat(),
                spectrum = synth.voice.spectrum,
                tripSec = 30f, stopSec = 4f,
                leadDistM = if (previewDrive.speedKmh > 20f) 32f + 18f *
                    kotlin.math.sin((t - startT).toFloat() / 3f) else null,
            )
            frame = frame.copy(time = (t - startT).toFloat())
            return
        }

        // Restores the real profile after a preview changed the voice.
        if (synth.voice.profile != profile) synth.voice.profile = profile

        val stopped = drive.speedKmh < 3f
        // Trip time starts once the car has moved over 1 m or is moving. Stop time only
        // accumulates after that, so idling before the first move counts neither.
        if (drive.distanceM > 1.0 || !stopped) { tripSec += dt; if (stopped) stopSec += dt }

        synth.voice.apply {
            rpmTarget = drive.rpm; loadTarget = drive.load
            overrun = drive.overrun; speedKmh = drive.speedKmh
            shiftCount = drive.shiftCount
        }
        // Tesla P/R 이면 기어 표시를 주차/후진으로.
        val gear = if (!demoMode && tesla.live) when (tesla.shift) {
            Shift.R -> "R"
            Shift.P -> "P"
            else -> drive.gearLabel
        } else drive.gearLabel

        frame = DashFrame(
            speedKmh = drive.speedKmh,
            rpm = drive.rpm,
            gear = gear,
            load = drive.throttle,
            accelG = drive.accel / 9.81f,
            maxKmh = drive.maxKmh,
            distanceKm = (drive.distanceM / 1000).toFloat(),
            stopped = stopped,
            limiter = drive.limiter,
            powerKw = when {
                demoMode -> null
                else -> drive.powerKw
            },
            estKw = drive.estKw,
            odometerKm = when { demoMode -> 42195f + (drive.distanceM / 1000).toFloat(); tesla.live -> tesla.odometerKm; else -> null },
            time = (t - startT).toFloat(),
            spectrum = synth.voice.spectrum,
            tripSec = tripSec.toFloat(),
            stopSec = stopSec.toFloat(),
            leadDistM = if (demoMode) demoLead(tripSec.toFloat()) else if (leadCamOn) leadCam.distM else null,
            leadLane = if (demoMode) (if (tripSec > 48.0) 0.66f else 0f) else if (leadCamOn) leadCam.lane else 0f,
            cam = camNear?.let { CamInfo(it.cam.limit,
                (it.distM / 10f).toInt() * 10, speedOver) },
            turns = navHint?.let { hint -> hint.steps.ifEmpty {
                listOf(NavStep(Turn.STRAIGHT, null))
            } } ?: emptyList(),
        )
        // These read the freshly published frame, so they must follow its assignment.
        updateAlerts()
        updateGuard(t)
        NavMirror.tick()
        if (splashOpen) splashSec = (t - splashAt).toFloat()
        tickStartSeq(t)
    }

    /** 선행차 거리 시뮬(데모): 8~45s 오르내리는 거리, 48~70s 고정 60m. */
    private fun demoLead(ts: Float): Float? = when {
        // The distance swings between 10 and 60 m with a period of about 25 s. It is null from 45
        // to 48 s and after 70 s.
        ts in 8f..45f -> 35f + 25f * kotlin.math.sin(((ts - 8f) / 4f).toDouble()).toFloat()
        ts in 48f..70f -> 60f
        else -> null
    }

    private val chime = SoftChime()
    // Starts far in the past, so the first over-speed chimes at once.
    private var chimeAt = -100.0
    /** 차 상태 경보 목록. 새 경보가 생기면 톤을 낸다. */
    var alerts by mutableStateOf<List<CarAlert>>(emptyList())
        private set
    /** 새 경보가 생긴 시각(frame.time). */
    var alertSince by mutableFloatStateOf(-100f)
        private set
    // Frame time of the last alert evaluation, used to limit checks to about 4 per second.
    private var alertCheckAt = 0f
    // The key+level strings from the previous check.
    private val alertKeys = HashSet<String>()
    // Stays null if the tone generator cannot be created, and alerts then stay silent.
    private val tone = try { ToneGenerator(AudioManager.STREAM_MUSIC, 90) } catch (_: Exception) { null }
    var splashOpen by mutableStateOf(true)
        private set
    var splashSec by mutableFloatStateOf(0f)
        private set
    /** 시동 시퀀스 시작 시각(now), -1 = 진행 중 아님. */
    private var startSeqAt = -1.0

    private fun updateAlerts() {
        if (frame.time - alertCheckAt < 0.25f) return
        alertCheckAt = frame.time
        val list = vehicleStatus?.let {
            carAlerts(it, !frame.stopped, lang)
        } ?: emptyList()
        // Level is part of the key, so a tyre going from WARN to BAD ("tire2WARN" to "tire2BAD")
        // counts as new and beeps again.
        val keys = list.map { it.key + it.level }.toSet()
        // Only newly appearing keys trigger a beep; cleared alerts are silent. The list is sorted
        // with BAD first, so first() picks the harsher tone.
        if ((keys - alertKeys).isNotEmpty()) {
            alertSince = frame.time
            tone?.startTone(
                if (list.first().level == AlertLevel.BAD)
                    ToneGenerator.TONE_PROP_BEEP2
                else ToneGenerator.TONE_PROP_BEEP, 400)
        }
        alertKeys.clear(); alertKeys.addAll(keys)
        // The state is written only when texts change, which avoids needless recomposition.
        if (list.map { it.text } != alerts.map { it.text }) alerts = list
    }

    /** 근접 카메라 감시 — 실GPS + 데모(20~34s 과속 시연). 초과 시 2.5초 간격 차임. */
    private fun updateGuard(t: Double) {
        // Once disabled, the guard keeps whatever reading switchCamAlert gave it.
        if (!camAlertOn) return
        if (demoMode) {
            val ts = frame.tripSec
            // The demo camera is limited to 60 and approaches linearly from 600 m at 20 s to 0 m
            // at 34 s; at 27 s it is 300 m away. The demo is over only above 62 km/h.
            val inZone = ts in 20f..34f
            val near = if (inZone) SpeedGuard.Near(
                SpeedGuard.Camera(0f, 0f, 60, -1),
                distM = ((34f - ts) / 14f * 600f).coerceAtLeast(0f)) else null
            guard.demo(near, inZone && frame.speedKmh > 62f, t)
        } else {
            val lastFix = gps.last
            // Needs a fix and loaded cameras.
            if (lastFix != null && guard.count > 0) {
                // Bearing is used only above 5 km/h; otherwise NaN is passed.
                val brg = if (lastFix.hasBearing() && frame.speedKmh > 5f) lastFix.bearing else Float.NaN
                guard.update(lastFix.latitude, lastFix.longitude, brg, frame.speedKmh, t)
            }
        }
        // While over the limit, the chime repeats at most every 2.5 s.
        if (guard.over && t - chimeAt > 2.5) {
            chimeAt = t; chime.play()
        }
    }
}
