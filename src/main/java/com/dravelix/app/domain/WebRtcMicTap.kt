/*
 * Forwards each WebRTC microphone buffer to the consumer currently set, if any; anything the
 * consumer throws is recorded rather than propagated.
 */
package com.dravelix.app.domain

import com.dravelix.app.CrashRecorder

object WebRtcMicTap {

    @Volatile
    var consumer: ((ByteArray, Int, Int) -> Unit)? = null

    fun onSamples(data: ByteArray, sampleRate: Int, channels: Int) {
        try {
            consumer?.invoke(data, sampleRate, channels)
        } catch (t: Throwable) {
            CrashRecorder.noteError("WebRtcMicTap consumer", t)
        }
    }
}
