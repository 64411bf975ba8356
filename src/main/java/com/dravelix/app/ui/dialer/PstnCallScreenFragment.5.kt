package com.dravelix.app.ui.dialer

import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.telephony.PstnCallProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class PstnCallScreenFragment : DialogFragment() {

    private var _binding: FragmentPstnCallBinding? = null

    private var provider: PstnCallProvider? = null

    private val lineHandler = Handler(Looper.getMainLooper())

    /** This phone's conversation language: the display name and its ISO code. */
    private var ownLanguageName: String = ""
    private var ownLanguageIso: String = ""

    /** The other party's conversation language: the display name and its ISO code. */
    private var peerLanguageName: String = ""
    private var peerLanguageIso: String = ""

    /** Whether the server has started the fast translation. */
    private var fastStarted = false

    /** This side's language ISO from the fast start response, else this phone's language ISO */
    private var fastOwnIso: String? = null

    /** Why the last fast start failed, or null after a successful start */
    private var fastLastError: String? = null

    private var terminalReached = false

    private var translationHeard = false

    private var chatDateHeader: (() -> Unit)? = null

    // Marks the command buttons busy and releases them after the given time
    private fun commandBusyFor(
        commandBusy: Ref.BooleanRef,
        stateFlag: Ref.BooleanRef,
        button1: Button,
        button2: Button,
        pendingAction: Ref.ObjectRef<() -> Unit>,
        durationMs: Long
    ) {
        setCommandBusy(commandBusy, stateFlag, button1, button2, pendingAction, true)
        // The release runs on the main looper after durationMs.
        lineHandler.postDelayed({
            setCommandBusy(commandBusy, stateFlag, button1, button2, pendingAction, false)
        }, durationMs)
    }

    private fun configureFastEngine(
        engine: (String) -> com.dravelix.app.domain.PstnTranslationAudioEngine?,
        lineCallId: String
    ) {
        val eng = engine(lineCallId) ?: return
        // Raise the level of the played translation
        eng.translatedGain = 2.005714285714286
        eng.audioPlaybackEnabled = true
        eng.onPlayingChanged = { playing ->
            translationHeard = playing
            if (fastStarted && !terminalReached) applyOriginalVolume()
        }
    }

    private suspend fun startFastOnce(
        engine: (String) -> com.dravelix.app.domain.PstnTranslationAudioEngine?
    ): Boolean {
        val fastLineCallId = provider?.currentPstnCallId()
        if (fastLineCallId == null) {
            fastLastError = "the call is not ready"
            fl("start: no call id yet")
            return false
        }
        // A repeat start makes no server call and only refreshes the engine for the current call
        // id.
        if (fastStarted) {
            // Already running: only the engine is configured again
            fl("start: already running - socket checked ${fastState()}")
            configureFastEngine(engine, fastLineCallId)
            return true
        }
        fl("start: asking the server ${fastState()}; call audio: ${provider?.negotiatedAudio()}")
        val start = android.os.SystemClock.elapsedRealtime()
        var lastResp: retrofit2.Response<com.dravelix.app.network.PstnFastStartResponse>? = null
        // Up to 4 attempts
        for (attempt in 1 until 5) {
            val resp = try {
                api.startPstnFastTranslation(
                    com.dravelix.app.network.PstnFastStartRequest(
                        fastLineCallId,
                        ownLanguageName,
                        ownLanguageIso,
                        peerLanguageName,
                        peerLanguageIso
                    )
                )
            } catch (_: Throwable) { null }
            lastResp = resp
            if (resp?.isSuccessful == true) break
            val first = resp?.code()
            val body = resp?.errorBody()?.string()
            val why = when {
                resp == null -> "no connection to the server"
                body != null -> try {
                    org.json.JSONObject(body).optString("error")
                } catch (_: Throwable) { null }
                else -> null
            }
            // For example "409 busy", or just "503" when the body has no error field, because
            // optString gives an empty string and trim drops the space.
            fastLastError = if (resp == null) why
            else "${first} ${why.orEmpty()}".trim()
            android.util.Log.w("PstnFast", "start failed (attempt $attempt): $fastLastError")
            // 402: prompt a top-up; no retry
            if (first == 402 && _binding != null) {
                val prof = try { api.getProfile() } catch (_: Throwable) { null }
                val ubody = if (prof?.isSuccessful == true) prof.body() else null
                com.dravelix.app.ui.common.TopUpBalanceDialog.show(
                    requireContext(),
                    ubody?.balanceCents ?: 0L,
                    ubody?.balanceCurrency,
                    "Translation needs a balance of at least \$2."
                )
                return false
            }
            // Below 500 (except 409) is not transient -> immediate fail, no retry
            val transient = resp == null || first == 409 || (first ?: 0) >= 500
            if (!transient) return false
            // The pause comes only between attempts, so at most three pauses of 1200 ms add 3.6 s
            // to the request times.
            if (attempt < 4) delay(1200)
        }
        // Either the last attempt succeeded through the break, or all four failed with transient
        // errors.
        val ok = lastResp
        if (ok?.isSuccessful == true) {
            fastLastError = null
            val ms = android.os.SystemClock.elapsedRealtime() - start
            fl(
                "start: server ready in $ms ms (languages: this phone " +
                    "$ownLanguageName/$ownLanguageIso, other party $peerLanguageName/$peerLanguageIso)"
            )
            val body = ok.body()
            // Falls back to this phone's ISO when the body or its ownIso is missing.
            fastOwnIso = body?.ownIso ?: ownLanguageIso
            configureFastEngine(engine, fastLineCallId)
            // The flag is set after the engine is configured, so playback callbacks before this
            // point skip the volume change. The call below applies it once.
            fastStarted = true
            applyOriginalVolume()
            // The view may be destroyed during the suspending calls, so the UI is touched only
            // while the binding exists.
            if (_binding != null) showChatPanel()
            chatDateHeader?.invoke()
            if (_binding != null) paintButton1()
            return true
        }
        fl("start: FAILED - $fastLastError")
        return false
    }
}
