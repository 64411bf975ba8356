package com.dravelix.app.ui.call

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.MediaTierId
import java.util.LinkedHashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CallScreenFragment : DialogFragment() {

    private var _binding: FragmentCallBinding? = null

    private var audioCallEngine: AudioCallEngine? = null
    private var callId: String = ""
    private val processedSignalIds = LinkedHashSet<String>()
    private val pendingPreEngineSignals = mutableListOf<SignalMessage>()
    private val signalMutex = Mutex()
    @Volatile private var mediaEverConnected = false

    private var manualStreamTierActive = false
    private var manualTier: MediaTierId? = null

    private var protocolSwitchInProgress = false

    /** Следующий доступный тир в цепочке T0→T1→T5→T3 для ручной смены */
    private fun nextManualTier(): MediaTierId {
        val tierOrder = listOf(
            MediaTierId.TIER0_DIRECT,
            MediaTierId.TIER1_METERED,
            MediaTierId.TIER5_TLS_TCP,
            MediaTierId.TIER3_HTTP_POLLING,
        )
        // With no manual switch yet, the current tier is inferred from the protocol label.
        val current = manualTier ?: if (binding.callProtocolText.text?.contains("TURN", ignoreCase = true) == true) {
            MediaTierId.TIER1_METERED
        } else {
            MediaTierId.TIER0_DIRECT
        }
        // A current tier outside tierOrder, such as TIER4_TOR, gives index -1 and is treated as
        // TIER0_DIRECT.
        var idx = tierOrder.indexOf(current).coerceAtLeast(0)
        // Each tier is tried once, the current one last. For example, from TIER5_TLS_TCP with
        // TIER3_HTTP_POLLING unavailable, the result is TIER0_DIRECT.
        repeat(tierOrder.size) {
            idx = (idx + 1) % tierOrder.size
            val candidate = tierOrder[idx]
            if (ConnectionTransportManager.isMediaTierAvailable(candidate)) return candidate
        }
        return MediaTierId.TIER0_DIRECT
    }

    /** Ручная смена протокола: следующий тир по кругу T0→T1→T5→T3→… */
    private fun initiateProtocolSwitch() {
        if (protocolSwitchInProgress) {
            return
        }
        val tier = nextManualTier()
        val remoteUserId = getRemoteUserId()
        if (remoteUserId == null) {
            Log.w("CallScreenFragment", "[manual-switch] cannot switch to ${tier.name} - no remote user id for callId=$callId")
            if (isAdded) {
                Toast.makeText(requireContext(), "Не удалось определить собеседника", Toast.LENGTH_SHORT).show()
            }
            return
        }

        Log.i("CallScreenFragment", "[manual-switch] initiating ${manualTier?.name ?: "TIER0_DIRECT"} -> ${tier.name} callId=$callId peer=$remoteUserId")
        // The local switch starts without waiting for this send to finish.
        viewLifecycleOwner.lifecycleScope.launch {
            sendSignal(
                "SWITCH_PROTOCOL",
                remoteUserId,
                SignalPayload(type = tier.name),
            )
        }
        performProtocolSwitch(tier, asOfferer = true)
    }

    fun performProtocolSwitch(tier: MediaTierId, asOfferer: Boolean) {
        if (protocolSwitchInProgress) {
            return
        }
        // The flag is set before launching, so a second tap or an incoming switch signal is
        // ignored while this one runs.
        protocolSwitchInProgress = true
        manualTier = tier
        manualStreamTierActive = tier == MediaTierId.TIER3_HTTP_POLLING || tier == MediaTierId.TIER4_TOR || tier == MediaTierId.TIER5_TLS_TCP

        showProtocolSwitchLoader(true)
        // Resetting this means the connection on the new tier is treated as a first connection.
        mediaEverConnected = false
        startSignalBacklogRefetch()

        viewLifecycleOwner.lifecycleScope.launch {
            performProtocolSwitchCoroutine(tier, asOfferer)
        }
    }

    fun showProtocolSwitchLoader(show: Boolean) {
        if (_binding == null) return
        binding.callProtocolSwitchLoader.visibility = if (show) View.VISIBLE else View.GONE
    }

    suspend fun handleSignal(signal: SignalMessage) {
        // Повторно доставленные сигналы отбрасываются; хранятся последние 2000 id
        signalMutex.withLock {
            // Duplicate deliveries are dropped, and the check and insert sit under one lock so two
            // concurrent deliveries of the same id cannot both pass.
            if (processedSignalIds.contains(signal.id)) return
            processedSignalIds.add(signal.id)
            // LinkedHashSet keeps insertion order, so first() is the oldest id. The 2001st id
            // evicts the earliest one, and a very late redelivery of that id would be processed
            // again.
            if (processedSignalIds.size > 2000) {
                processedSignalIds.remove(processedSignalIds.first())
            }
        }
        // Tier switch and media ready or ack signals are handled before the engine check, so they
        // are never deferred.
        when (signal.type.uppercase()) {
            "SWITCH_PROTOCOL" -> {
                val tierName = signal.payload?.type
                // An unknown tier name makes valueOf throw. That is caught here, and the signal is
                // then ignored.
                val tier = tierName?.let { runCatching { MediaTierId.valueOf(it) }.getOrNull() }
                if (tier != null) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        switchProtocolFromSignal(tier)
                    }
                }
                return
            }
            "TIER5_MEDIA_READY" -> { handleTlsTcpMediaReady(signal); return }
            "TIER5_MEDIA_ACK" -> { handleTlsTcpMediaAck(signal); return }
            "TOR_MEDIA_READY" -> { handleTorMediaReady(signal); return }
            "TOR_MEDIA_ACK" -> { handleTorMediaAck(signal); return }
            "HTTP_POLLING_MEDIA_READY" -> { handleHttpPollingMediaReady(signal); return }
            "HTTP_POLLING_MEDIA_ACK" -> { handleHttpPollingMediaAck(signal); return }
        }
        val engine = audioCallEngine
        if (engine == null) {
            // Движка ещё нет: сигнал откладывается, а его id снимается, чтобы позже его можно было обработать
            signalMutex.withLock { processedSignalIds.remove(signal.id) }
            synchronized(pendingPreEngineSignals) {
                // The pending list is deduplicated by id on its own, because the id set no longer
                // holds this signal.
                if (pendingPreEngineSignals.none { it.id == signal.id }) {
                    pendingPreEngineSignals.add(signal)
                }
            }
            return
        }
        when (signal.type.uppercase()) {
            "OFFER" -> {
                // The known remote user is preferred, and the offer's sender is the fallback.
                val peerId = getRemoteUserId() ?: signal.senderId
                val sdp = signal.payload?.sdp ?: return
                engine.handleOffer(sdp)
                engine.createAnswer(
                    { answerSdp ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            sendAnswerSignal(peerId, answerSdp)
                        }
                    },
                    {
                        viewLifecycleOwner.lifecycleScope.launch {
                            reportAnswerError(it)
                        }
                    },
                )
            }
            "ANSWER" -> {
                val sdp = signal.payload?.sdp ?: return
                engine.handleAnswer(sdp)
            }
            "ICE_CANDIDATE" -> {
                val payload = signal.payload ?: return
                val candidate = payload.candidate ?: return
                runOrHold { engine.addIceCandidate(candidate, payload.sdpMid, payload.sdpMLineIndex) }
            }
        }
    }
}
