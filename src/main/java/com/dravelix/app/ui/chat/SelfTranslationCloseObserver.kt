/*
 * Ties session teardown to a lifecycle: when the owner is destroyed, all the shared handles and
 * the dialog given to the constructor are passed to SelfTranslationDialog.close.
 */
package com.dravelix.app.ui.chat

import android.app.AlertDialog
import android.media.ToneGenerator
import android.os.Handler
import android.speech.tts.TextToSpeech
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.network.ApiService
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/** Cierra la sesión cuando el lifecycle owner se destruye. */
private class SelfTranslationCloseObserver(
    private val closed: BooleanRef,
    private val main: Handler,
    private val timerTick: Runnable,
    private val input: ObjectRef<PstnFastSpeechInput?>,
    private val engine: ObjectRef<PstnTranslationAudioEngine?>,
    private val tone: ObjectRef<ToneGenerator?>,
    private val localTts: ObjectRef<TextToSpeech?>,
    private val sessionId: ObjectRef<String?>,
    private val dialog: AlertDialog,
    private val api: ApiService,
) : DefaultLifecycleObserver {
    /**
     * close reads the Ref holders when the owner is destroyed, so it gets the input, engine, tone,
     * speech engine and session id current at that moment, not those present when this observer
     * was built.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        SelfTranslationDialog.close(
            closed, main, timerTick, input, engine, tone, localTts, sessionId, dialog, api,
        )
    }
}
