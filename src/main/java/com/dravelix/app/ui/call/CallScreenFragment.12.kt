package com.dravelix.app.ui.call

import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.domain.SpeakInPhrases
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.network.CallSession
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.ui.common.LanguagePickerDialog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {

    internal var _binding: FragmentCallBinding? = null

    internal var callId: String? = null

    internal var isIncoming = false

    internal var audioCallEngine: AudioCallEngine? = null
    internal var manualStreamTierActive = false

    private var torAudioEngine: TorAudioEngine? = null
    private var torSessionToken: String? = null
    private var torSessionKey: ByteArray? = null
    private var torKeyEpoch: Int = 1

    private val pendingEpochAcks = mutableMapOf<String, CompletableDeferred<Boolean>>()

    private var translationMode = 0
    private var peerTranslationMode = 0
    private var translationOn = false
    private var translationUiAvailable = false
    private var translationMyLanguage: String? = null
    private var translationOtherLanguage: String? = null

    /**
     * Adopts the peer's Tor media proposal, or ignores it if the local session id sorts first.
     * Ties go to the local side, so equal ids are ignored.
     */
    private fun handleTorMediaReady(message: SignalMessage) {
        val payload = message.payload ?: return
        val peerSessionId = payload.torSessionToken ?: return
        val peerKeyB64 = payload.torSessionKeyBase64 ?: return
        val peerEpoch = payload.keyEpoch ?: return
        Log.i(
            "CallScreenFragment",
            "[epoch] received proposal callId=$callId peerSessionId=$peerSessionId " +
                "peerEpoch=$peerEpoch localSessionId=${torSessionToken} localEpoch=${torKeyEpoch}",
        )
        val localSessionId = torSessionToken
        // The proposal with the lower session id wins; the peer's is adopted only if it sorts first.
        if (localSessionId != null && localSessionId <= peerSessionId) return
        val previousSessionId = localSessionId
        torSessionToken = peerSessionId
        torSessionKey = CallMediaCrypto.keyFromBase64(peerKeyB64)
        torKeyEpoch = peerEpoch
        // Any wait still pending on the replaced session is completed with false, so it reads as
        // unconfirmed instead of hanging.
        if (previousSessionId != null && previousSessionId != peerSessionId) {
            pendingEpochAcks[previousSessionId]?.let { ack ->
                if (ack.isActive) ack.complete(false)
            }
        }
        Log.i(
            "CallScreenFragment",
            "[epoch] adopting peer proposal callId=$callId sessionId=$peerSessionId epoch=$peerEpoch " +
                "fingerprint=${CallMediaCrypto.fingerprint(torSessionKey!!)}",
        )

        // With no Tor engine running, only the session id, key and epoch are recorded here and
        // nothing is restarted.
        if (torAudioEngine == null) return

        viewLifecycleOwner.lifecycleScope.launch {
            // Both engines are torn down before waiting for Tor. If any later step bails out, the
            // call stays with no audio engine.
            audioCallEngine?.close()
            audioCallEngine = null
            manualStreamTierActive = true

            torAudioEngine?.stop()
            torAudioEngine = null

            // Waits for the Tor bootstrap timeout plus 10 s of margin. A timeout gives null, which
            // counts as not ready.
            val torReady = kotlinx.coroutines.withTimeoutOrNull(
                com.dravelix.app.transport.ConnectionTransportManager.torBootstrapTimeoutMs() + 10_000L,
            ) {
                TorController.awaitTorReady(this@CallScreenFragment)
            } == true

            // The fragment may have been detached during the wait, so it is checked again here.
            if (!torReady || !isAdded) return@launch
            val peerUid = remoteUserId ?: return@launch

            // The engine starts only after the peer confirms this exact session id and epoch.
            val confirmed = confirmEpochWithPeer(peerUid, peerSessionId, peerEpoch)
            if (!confirmed) {
                Log.w(
                    "CallScreenFragment",
                    "[epoch] peer did not confirm (adopted-proposal path) callId=$callId " +
                        "sessionId=$peerSessionId epoch=$peerEpoch",
                )
                return@launch
            }

            // The key is decoded from this proposal's own payload. The engine keeps this key even
            // if torSessionKey has since been replaced by a later proposal.
            val key = CallMediaCrypto.keyFromBase64(peerKeyB64)
            val started = startTorAudioEngine(
                sessionToken = peerSessionId,
                key = key,
                keyEpoch = peerEpoch,
            )
            if (started) {
                val activeTransport = com.dravelix.app.domain.tor.TorController.activeTransportName()
                // An unrecognised transport name falls back to the plain "TOR" label.
                val label = when (activeTransport) {
                    "SNOWFLAKE" -> "TOR • SNOWFLAKE"
                    "LYREBIRD_OBFS4" -> "TOR • OBFS4"
                    "LYREBIRD_WEBTUNNEL" -> "TOR • WEBTUNNEL"
                    else -> "TOR"
                }
                reportProtocolLabelShared(label)
            }
        }
    }

    private var speakInLanguage: LanguageOption? = null

    private var peerLanguageForCallingModal: LanguageOption? = null

    internal fun renderPeerLanguageTag(call: CallSession) {
        // On an incoming call the "calling" language is the caller's. The speak-in language below
        // is the opposite side's.
        val callingCode = if (isIncoming) call.callerLanguage else call.calleeLanguage
        val callingLang = LanguageRepository.get(callingCode)
        if (callingLang == null) {
            binding.callCallingModalLanguageRow.visibility = View.GONE
        } else {
            binding.callCallingModalLanguageRow.visibility = View.VISIBLE
            binding.callCallingModalLanguageName.text = callingLang.name
            callingLang.iconUrl?.takeIf { it.isNotBlank() }?.let { url ->
                loadCircularFlag(binding.callCallingModalLanguageFlag, url)
            }
        }

        val speakInCode = if (isIncoming) call.calleeLanguage else call.callerLanguage
        val speakInLang = LanguageRepository.get(speakInCode)
        speakInLanguage = speakInLang
        // Stored before the early return so updateLanguageTags sees the current value either way.
        peerLanguageForCallingModal = callingLang
        if (speakInLang == null) {
            binding.callPeerLanguageRow.visibility = View.GONE
            updateLanguageTags()
            return
        }
        binding.callPeerLanguageRow.visibility = View.VISIBLE
        binding.callPeerLanguageName.text = speakInLang.name
        speakInLang.iconUrl?.takeIf { it.isNotBlank() }?.let { url ->
            loadCircularFlag(binding.callPeerLanguageFlag, url)
        }
        updateLanguageTags()
    }

    private fun openCallLanguageChange() {
        if (_binding == null) return
        val currentCode = speakInLanguage?.code
        LanguagePickerDialog.show(
            context = requireContext(),
            scope = viewLifecycleOwner.lifecycleScope,
            api = api,
            onPicked = { lang ->
                if (lang.code != currentCode) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        changeCallLanguage(lang)
                    }
                }
            },
            title = "Your language in this call",
            subtitle = "What is translated for you will be in this language, and you are understood as speaking it.",
            selectedCode = currentCode,
        )
    }

    private fun updateLanguageTags() {
        if (_binding == null) return
        // Either side having translation on is enough to show the language tags.
        val translationPrimed = translationMode > 0 || peerTranslationMode > 0
        val peer = speakInLanguage
        binding.callSpeakInBlock.visibility =
            if (translationPrimed && peer != null) View.VISIBLE else View.GONE
        if (translationPrimed && peer != null) {
            binding.callSpeakInCaption.text = SpeakInPhrases.forLanguage(peer.code2)
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                binding.callSpeakInCaption,
                /* autoSizeMinTextSize = */ 7,
                /* autoSizeMaxTextSize = */ 11,
                /* autoSizeStepGranularity = */ 1,
                android.util.TypedValue.COMPLEX_UNIT_SP,
            )
        }
        // This overrides the visibility renderPeerLanguageTag set. The row stays hidden until
        // translation is primed, even when the language is known.
        binding.callCallingModalLanguageRow.visibility =
            if (translationPrimed && peerLanguageForCallingModal != null) View.VISIBLE else View.GONE
    }

    private fun loadCircularFlag(imageView: ImageView, absoluteUrl: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            drawCircularFlag(imageView, absoluteUrl)
        }
    }

    internal fun renderTranslationControls(call: CallSession) {
        val isAccepted = call.status == "accepted"
        val callerLang = call.callerLanguage
        val calleeLang = call.calleeLanguage
        // Translation is offered only when both languages are set and differ. Two identical codes
        // hide the row.
        val bothSidesKnown =
            !callerLang.isNullOrBlank() && !calleeLang.isNullOrBlank() && callerLang != calleeLang
        val show = isAccepted && bothSidesKnown
        if (show) {
            val other = if (isIncoming) call.callerLanguage else call.calleeLanguage
            val mine = if (isIncoming) call.calleeLanguage else call.callerLanguage
            translationOtherLanguage = other
            translationMyLanguage = mine

            binding.translationRow.visibility = View.VISIBLE
            translationUiAvailable = true
            applyTranslationButtonsVisibility()

            // Per-side modes are used only when either side reports one; otherwise fall back to the call flag.
            val telemetryAvailable = call.callerTranslationMode > 0 || call.calleeTranslationMode > 0
            peerTranslationMode = if (telemetryAvailable) {
                if (isIncoming) call.callerTranslationMode else call.calleeTranslationMode
            } else 0
            translationMode = if (telemetryAvailable) {
                if (isIncoming) call.calleeTranslationMode else call.callerTranslationMode
            } else {
                // The shared flag maps to mode 2 for this side and leaves the peer mode at 0.
                if (call.translationEnabled) 2 else 0
            }
            translationOn = translationMode > 0
            updateTranslationVolumeUi()
            syncTranslationButtonState()
            refreshTranslationBalance()
            ensureTranslationTimerTicking()
            // The timer runs for any local mode, but for the peer only when its mode is exactly 2.
            setTranslationTimerActive(translationMode > 0 || peerTranslationMode == 2)
        } else {
            binding.translationRow.visibility = View.GONE
            translationUiAvailable = false
            applyTranslationButtonsVisibility()
            stopTranslationTimer()
        }
    }

    private var translationBalanceLow = false
    private var translationBalanceCheckedAtMs = 0L
    private fun refreshTranslationBalance() {
        val now = System.currentTimeMillis()
        // Checks run at most once per 20 s. After a check at t=0, calls at 15 000 ms return early
        // and one at 20 000 ms proceeds.
        if ((now - translationBalanceCheckedAtMs) < 20_000L) return
        // The timestamp is set before the request, so a failed request also waits out the 20 s.
        translationBalanceCheckedAtMs = now
        viewLifecycleOwner.lifecycleScope.launch {
            val response = runCatching { api.getProfile() }.getOrNull()
            val balanceCents = response?.takeIf { it.isSuccessful }?.body()?.balanceCents
                ?: return@launch
            // The view may be gone after the network call.
            if (_binding == null) return@launch
            // Below 200 cents counts as low. The buttons are re-synced only when this state flips.
            val nowLow = balanceCents < 200L
            if (nowLow != translationBalanceLow) {
                translationBalanceLow = nowLow
                syncTranslationButtonState()
            }
        }
    }
}
