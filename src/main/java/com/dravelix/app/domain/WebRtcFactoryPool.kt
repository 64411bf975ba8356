/*
 * Keeps at most one pre-built PeerConnectionFactory, so a call need not wait for a build. take
 * hands out the spare or builds one on the caller's thread, and then starts a daemon thread that
 * builds a new spare 8 s later; the spare is only touched under lock. Each built factory is mapped
 * to its audio device module, which releaseModule frees. invalidate discards the spare and warms a
 * new one, built with the current audio processing settings.
 */
package com.dravelix.app.domain

import android.content.Context
import android.util.Log
import com.dravelix.app.CrashRecorder
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.WeakHashMap

object WebRtcFactoryPool {

    private const val TAG = "WebRtcFactoryPool"

    private const val REFILL_DELAY_MS = 8_000L

    private val lock = Any()

    // Pre-built factory handed out by the next take()
    private var ready: PeerConnectionFactory? = null

    // Audio device module owned by each built factory, released with it
    private val modules = WeakHashMap<PeerConnectionFactory, JavaAudioDeviceModule>()

    fun warmUp(context: Context, delayMs: Long = 0L) {
        val app = context.applicationContext
        // The build runs under lock; if a spare already exists nothing is built, and a take during
        // the build waits and then receives its result.
        Thread({
            try {
                if (delayMs > 0) Thread.sleep(delayMs)
                synchronized(lock) {
                    if (ready == null) {
                        ready = build(app)
                    }
                }
            } catch (t: Throwable) {
                // Failure only logs; take then builds synchronously.
                Log.w(TAG, "warm-up failed (a call will build its own factory): ${t.message}")
            }
        }, "webrtc-factory-warmup").apply { isDaemon = true }.start()
    }

    /**
     * The pool keeps no reference to the returned factory except its module entry, so disposing it
     * and calling releaseModule fall to the caller.
     */
    fun take(context: Context): PeerConnectionFactory {
        val app = context.applicationContext
        val factory = synchronized(lock) {
            ready?.also { ready = null } ?: build(app)
        }
        warmUp(app, REFILL_DELAY_MS)
        return factory
    }

    fun invalidate(context: Context) {
        val old = synchronized(lock) { ready.also { ready = null } }
        if (old != null) {
            try { old.dispose() } catch (t: Throwable) {
                Log.w(TAG, "dispose failed: ${t.message}")
            }
            releaseModule(old)
        }
        warmUp(context)
    }

    fun releaseModule(factory: PeerConnectionFactory) {
        // A factory with no entry, including one already released, returns without doing anything.
        val module = synchronized(modules) { modules.remove(factory) } ?: return
        try {
            module.release()
        } catch (t: Throwable) {
            Log.w(TAG, "audio module release failed: ${t.message}")
        }
    }

    private fun build(context: Context): PeerConnectionFactory {
        val started = System.currentTimeMillis()
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(true)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)
        // Hardware echo cancellation and noise suppression follow AudioProcessingPrefs at build
        // time; each captured microphone buffer is passed to WebRtcMicTap.
        val audioDeviceModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(AudioProcessingPrefs.echoCancellation(context))
            .setUseHardwareNoiseSuppressor(AudioProcessingPrefs.noiseSuppression(context))
            .setSamplesReadyCallback { samples ->
                WebRtcMicTap.onSamples(samples.data, samples.sampleRate, samples.channelCount)
            }
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(errorMessage: String) {
                    CrashRecorder.note("audio record INIT error: $errorMessage")
                }
                override fun onWebRtcAudioRecordStartError(
                    errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                    errorMessage: String
                ) {
                    CrashRecorder.note("audio record START error: $errorCode $errorMessage")
                }
                override fun onWebRtcAudioRecordError(errorMessage: String) {
                    CrashRecorder.note("audio record error: $errorMessage")
                }
            })
            .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                override fun onWebRtcAudioRecordStart() {
                    CrashRecorder.note("audio record started")
                }
                override fun onWebRtcAudioRecordStop() {
                    CrashRecorder.note("audio record stopped")
                }
            })
            .createAudioDeviceModule()
        // Both video codec factories are null, so the factory serves audio only.
        val factory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(null)
            .setVideoEncoderFactory(null)
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()
        synchronized(modules) { modules[factory] = audioDeviceModule }
        Log.d(TAG, "audio factory built in ${System.currentTimeMillis() - started} ms")
        return factory
    }
}
