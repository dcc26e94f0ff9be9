package com.brarotra.revdash.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.brarotra.revdash.net.server
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.Executors
import kotlin.math.abs

/** 전방 차량 거리 감지.
 *  MediaPipe EfficientDet-Lite0 — 첫 사용 시 다운로드. 백카메라 영상에서
 *  차량만 거른다. 거리는 박스 폭으로 추정한 근사값이다. */
class LeadCarDetector(private val context: Context) {

    enum class Model { NONE, DOWNLOADING, READY, FAILED }

    var model by mutableStateOf(Model.NONE); private set
    var active by mutableStateOf(false); private set
    var distM by mutableStateOf<Float?>(null); private set   // null=미감지
    var lane by mutableFloatStateOf(0f); private set        // -1(좌)..+1(우)
    var fps by mutableIntStateOf(0); private set

    private val exec = Executors.newSingleThreadExecutor()
    private var detector: ObjectDetector? = null
    private var provider: ProcessCameraProvider? = null
    private var owner: LifecycleOwner? = null        // the owner of the latest bind, null after unbind
    private val waiting = ArrayList<() -> Unit>()    // onReady callbacks for the running download
    private var lastFrame = 0L
    private var frames = 0
    private var fpsAt = 0L
    private var lastSeen = 0L
    private var smooth = 0f

    private val modelFile get() = File(context.filesDir, "models").apply { mkdirs() }
        .let { File(it, "efficientdet_lite0.tflite") }

    /** 모델 보장 — 없으면 백그라운드 다운로드 후 콜백. */
    fun ensureModel(onReady: () -> Unit = {}) {
        val f = modelFile
        // A file over 1,000,000 bytes counts as complete, and onReady then runs at once on the
        // caller's thread.
        if (f.exists() && f.length() > 1_000_000) { model = Model.READY; onReady(); return }
        // A call made while a download is running adds its onReady to those run when it ends.
        synchronized(waiting) { waiting += onReady; if (model == Model.DOWNLOADING) return }
        model = Model.DOWNLOADING
        // After a download, the callbacks and the model update run on this background thread, not
        // on the main thread.
        Thread {
            try {
                val conn = (URL(MODEL_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 60_000
                }
                // The download goes to a .part file and is renamed only after the size check, so a
                // cut-off download never takes the final name.
                val tmp = File(f.path + ".part")
                conn.inputStream.use { ins -> tmp.outputStream().use { outp -> ins.copyTo(outp, 65536) } }
                conn.disconnect()
                if (tmp.length() < 1_000_000) throw IllegalStateException("short")
                tmp.renameTo(f)
                model = Model.READY
                synchronized(waiting) { waiting.toList().also { waiting.clear() } }.forEach { it() }
            } catch (_: Exception) { model = Model.FAILED; synchronized(waiting) { waiting.clear() } }
        }.apply { isDaemon = true }.start()
    }

    private fun loadDetector(): ObjectDetector? {
        // A failed load stores null, so the next analysed frame tries to load again.
        detector?.let { return it }
        val f = modelFile
        if (!f.exists()) return null
        return runCatching {
            // 모델 파일을 메모리 매핑해 넘긴다. 채널을 닫아도 매핑은 유효하다.
            val mapped: MappedByteBuffer = FileInputStream(f).channel.use { ch ->
                ch.map(FileChannel.MapMode.READ_ONLY, 0, f.length())
            }
            // IMAGE mode makes detect() run synchronously on the analyzer thread for each frame.
            ObjectDetector.createFromOptions(
                context,
                ObjectDetector.ObjectDetectorOptions.builder()
                    .setBaseOptions(BaseOptions.builder().setModelAssetBuffer(mapped).build())
                    .setRunningMode(RunningMode.IMAGE)
                    .setMaxResults(6)
                    .setScoreThreshold(0.4f)
                    .setCategoryAllowlist(VEHICLE.toList())   // 모델 단에서 차량만
                    .build(),
            )
        }.onFailure { model = Model.FAILED }.getOrNull().also { detector = it }
    }

    /** 백카메라 바인딩 — 기존 바인딩을 모두 풀고 다시 묶는다.
     *  bindToLifecycle 이 실패하면 active=false 로 조용히 실패한다. */
    fun bind(owner: LifecycleOwner) {
        if (active) return
        this.owner = owner
        ensureModel {
            // ensureModel may call back on the download thread, and CameraX binding has to run on
            // the main thread.
            ContextCompat.getMainExecutor(context).execute {
                val f = ProcessCameraProvider.getInstance(context)
                f.addListener({
                    // An unbind, or a bind to another owner, since this call cancels it.
                    if (this.owner !== owner) return@addListener
                    runCatching {
                        val prov = f.get()
                        provider = prov
                        // KEEP_ONLY_LATEST drops frames that arrive while analyze is busy. RGBA
                        // output lets toBitmap skip YUV conversion.
                        val an = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                            .build()
                        an.setAnalyzer(exec, ::analyze)
                        // This also removes use cases that other owners bound to the same
                        // provider.
                        prov.unbindAll()
                        prov.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, an)
                        active = true
                    }.onFailure { active = false }
                }, ContextCompat.getMainExecutor(context))
            }
        }
    }

    fun unbind() {
        runCatching { provider?.unbindAll() }
        provider = null
        owner = null
        active = false
        distM = null
    }

    private fun analyze(ip: ImageProxy) {
        try {
            val now = SystemClock.elapsedRealtime()
            // This allows at most about 6.7 analysed frames per second. Skipped frames are still
            // closed in finally.
            if (now - lastFrame < 150) return   // ~6 fps
            lastFrame = now
            val det = loadDetector() ?: return
            var bm = ip.toBitmap()
            val rot = ip.imageInfo.rotationDegrees
            if (rot != 0) {
                val mtx = Matrix().apply { postRotate(rot.toFloat()) }
                bm = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, mtx, true)
            }
            // These sizes are taken after rotation, so the box coordinates match them.
            val w = bm.width; val h = bm.height
            val r = det.detect(BitmapImageBuilder(bm).build())

            // 첫 카테고리가 차량인 것 중 "전방성" 을 거른다.
            // 후보 = 가로 중앙 ±22% 안, 박스 아래끝이 이미지 높이 35% 이상, 폭 4% 이상.
            var best: Triple<Float, Float, Float>? = null // (bottomPx, widthFraction, centerXFraction)
            for (d in r.detections()) {
                val label = d.categories().firstOrNull()?.categoryName() ?: continue
                if (label !in VEHICLE) continue
                val box = d.boundingBox()     // boxPx, in bitmap coords
                val cx = box.centerX() / w
                if (abs(cx - 0.5f) > 0.22f) continue
                val bot = box.bottom / h
                if (bot < 0.35f) continue               // 너무 위쪽 = 멀다/반대편
                val widthF = box.width() / w
                if (widthF < 0.04f) continue            // 너무 작음 = 멀다
                // A lower bottom edge is treated as the nearer car.
                if (best == null || box.bottom > best.first) best = Triple(box.bottom, widthF, cx)
            }
            // This counts only frames that reached detection, not every camera frame.
            frames++
            if (now - fpsAt >= 1000) { fps = frames; frames = 0; fpsAt = now }

            if (best != null) {
                val (_, widthF, cx) = best
                // 단순 역비례 추정: 거리 ∝ 1/폭비, 3–150 m 로 자른다.
                val raw = (1.8f / (widthF * 1.3f)).coerceIn(3f, 150f)
                // The first sighting, or one after a gap of more than 1.5 s, resets smoothing.
                // Otherwise smooth 20 with raw 10 gives 16.5.
                smooth = if (lastSeen == 0L || now - lastSeen > 1500) raw
                         else smooth + (raw - smooth) * 0.35f
                lastSeen = now
                distM = smooth
                // After the ±0.22 filter, cx 0.6 gives 0.4, and the result stays within ±0.88.
                lane = ((cx - 0.5f) * 4f).coerceIn(-1f, 1f)
            } else if (now - lastSeen > 1500) {
                distM = null
            }
        } catch (_: Exception) {
            // 이 프레임은 버리고 다음 프레임에서 다시 시도한다
        } finally { ip.close() }
    }

    companion object {
        val MODEL_URL get() = server(
            "https://downloads.example/models/efficientdet_lite0.tflite")
        private val VEHICLE = setOf("car", "truck", "bus", "motorcycle")
    }
}
