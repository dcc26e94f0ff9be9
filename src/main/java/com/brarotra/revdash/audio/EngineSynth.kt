package com.brarotra.revdash.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.abs

/** Owns the AudioTrack and render thread: voice → gate → immersive stage → clips → output. */
class EngineSynth {
    /**
     * A native rate outside 22050..96000 falls back to 48000. The voice, immersive stage and clips
     * below are all built from this one rate, so they match the track.
     */
    private val sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)
        .takeIf { it in 22050..96000 } ?: 48000
    val voice = EngineVoice(sampleRate)
    val immersive = Immersive(sampleRate.toFloat())
    val clips = ClipPlayer(sampleRate.toFloat())

    /** Engine gate (0..1) applied to the engine signal before the immersive
     *  stage; eased over [gateTau] seconds rather than cut instantly.
     *  Default 1 (open). */
    @Volatile var engineGate = 1f
    private var gate = 1f
    @Volatile var gateTau = 0.80f

    fun playClip(c: IntroClip) { pending = c }

    @Volatile var muted = false  // silences the engine and suppresses queued clips
    /** Engine layer forced to zero; queued clips still play. */
    @Volatile var silent = false
    private var thread: Thread? = null
    // Measured output latency in seconds from AudioTrack timestamps, smoothed.
    @Volatile var outputLatencySec = 0f
        private set
    @Volatile private var running = false
    @Volatile private var pending: IntroClip? = null  // queued one-shot clip

    fun start() {
        if (running) return
        running = true
        thread = Thread(::loop, "engine-synth").also { it.start() }
    }

    /**
     * running is cleared first so the loop exits after its current write. join waits at most 600
     * ms.
     */
    fun stop() { running = false; thread?.join(600); thread = null }

    private fun loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        // Output buffer: small (low latency) but a floor of underrun safety.
        val minBuf = AudioTrack.getMinBufferSize(sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(minBuf + 4096)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()

        val blockMono = 256
        val mono = FloatArray(blockMono)
        // Interleaved L/R, so 256 frames take 512 floats.
        val stereo = FloatArray(blockMono * 2)
        val ts = android.media.AudioTimestamp()
        var written = 0L   // cumulative frames write()-accepted (head estimate)
        var blockNo = 0
        try {
            track.play()
            while (running) {
                voice.render(mono)
                // The voice still renders while muted, so RPM, load and the spectrum keep
                // tracking.
                if (muted || silent) mono.fill(0f)
                // Engine gate: ease the gain toward the target, snapping once
                // close, then apply gate² to the engine signal.
                val gT = engineGate; val g0 = gate
                if (g0 != gT) {
                    // One-pole ease stepped once per block. At 48 kHz with gateTau 0.8 the step is
                    // 1-exp(-256/38400) ≈ 0.0066, which covers about 63% of the gap in 0.8 s.
                    gate = g0 + (gT - g0) * (1f - kotlin.math.exp(-blockMono / (sampleRate * gateTau)))
                    // The snap lets gate land exactly on 1, so the multiply below is skipped when
                    // the gate is fully open.
                    if (abs(gate - gT) < 0.002f) gate = gT
                }
                if (gate < 1f) {
                    // Squaring makes the fade steeper near silence: gate 0.5 gives a gain of 0.25.
                    val gg = gate * gate
                    for (i in 0 until blockMono) mono[i] *= gg
                }
                // Immersive stage renders stereo from the mono engine, given the
                // firing rate, load and combustion flag.
                immersive.process(mono, blockMono, stereo, voice.firingHz, voice.curLoad, voice.combustion)
                // Queued one-shot clip is mixed over the stereo output.
                val ic = pending
                // Cleared before playing, so a clip queued while muted is dropped rather than held
                // back.
                if (ic != null) { pending = null; if (!muted) clips.play(ic) }
                if (clips.active) clips.mix(stereo, blockMono)
                // The blocking write paces the loop to the playback rate.
                track.write(stereo, 0, stereo.size, AudioTrack.WRITE_BLOCKING)
                written += blockMono
                // Latency every 40th block (~210 ms @48k/256): frames written
                // minus the estimated playback head, EMA-smoothed.
                blockNo++
                if (blockNo % 40 == 0 && track.getTimestamp(ts)) {
                    // Extrapolates the timestamped frame position to now.
                    val head = ts.framePosition.toDouble() +
                        sampleRate.toDouble() * (System.nanoTime() - ts.nanoTime) / 1_000_000_000.0
                    // For example, 48000 frames written with the head at 47040 gives 0.02 s at 48
                    // kHz. The result is clamped to 0..1.5 s.
                    val inst = (((written - head) / sampleRate).toFloat()).coerceIn(0f, 1.5f)
                    outputLatencySec += (inst - outputLatencySec) * 0.30f
                }
            }
        } finally { runCatching { track.stop() }; track.release() }
    }
}
