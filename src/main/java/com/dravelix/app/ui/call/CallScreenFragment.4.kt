package com.dravelix.app.ui.call

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.data.local.InterruptedCallEntity
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.MediaRouteCoordinator
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.PeerConnection

class CallScreenFragment : DialogFragment() {

    private var _binding: FragmentCallBinding? = null
    private val binding get() = _binding!!

    private var peerId: String? = null
    private var peerName: String? = null
    private var callId: String? = null
    private var isIncoming = false

    private var audioCallEngine: AudioCallEngine? = null
    private var disconnectSignalJob: Job? = null
    private var guestCallRaceWinner: String? = null
    private var guestWebRtcVerifyAttempt = 0
    private var protocolSwitchInProgress = false
    private var torConnectingBlinkJob: Job? = null
    private var terminalStateReached = false
    private var httpPollingOnlyCallBound = false

    // After the guest race picked WebRTC, checks that the peer actually hears us; a one-way
    // connection is torn down and the other transports are tried again.
    private fun scheduleGuestWebRtcBidirectionalVerification(forCallId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            delay(6_000)
            // The 6 s delay can outlive this call, so anything not matching the captured forCallId
            // is left alone.
            if (!isAdded || this@CallScreenFragment.callId != forCallId) return@launch
            if (guestCallRaceWinner != "webrtc") return@launch
            val engine = audioCallEngine ?: return@launch
            // Suspends until the engine reports back, and is cancelled with the view lifecycle.
            val peerReceiving = suspendCancellableCoroutine { continuation ->
                engine.verifyRemoteReceivingAudio { receiving -> continuation.resume(receiving) }
            }
            // The state is checked again because the fragment or call may have changed while
            // waiting for the engine.
            if (peerReceiving || !isAdded || this@CallScreenFragment.callId != forCallId) return@launch
            if (guestCallRaceWinner != "webrtc") return@launch
            Log.w(TAG, "[guest-race] WebRTC connected but one-way (peer not receiving our audio) callId=$forCallId attempt=$guestWebRtcVerifyAttempt - switching protocol")
            audioCallEngine?.close()
            audioCallEngine = null
            // Clearing the winner lets the relaunched transports below compete; each one skips if
            // another has already won.
            guestCallRaceWinner = null
            // The counter starts at 0, so two one-way results lead to retries (0→1, 1→2) and the
            // third gives up. The engine has already been closed by this point.
            if (guestWebRtcVerifyAttempt >= 2) {
                Log.w(TAG, "[guest-race] giving up bidirectional-verification retries callId=$forCallId - leaving the call on whichever transport connects next")
                return@launch
            }
            guestWebRtcVerifyAttempt++
            launch {
                if (!isAdded || guestCallRaceWinner != null) return@launch
                bindTcpMediaPath()
            }
            launch {
                if (!isAdded || guestCallRaceWinner != null) return@launch
                // callMediaPath is set to the Tor tier before binding and moves to the TLS tier
                // only when the Tor bind returns false.
                callTerminologyResolver.callMediaPath = callTerminologyResolver.tierTorForLatestNegotiation()
                if (!bindTorMediaPath()) {
                    callTerminologyResolver.callMediaPath = callTerminologyResolver.tierTlsTcpForLatestNegotiation()
                    bindTlsTcpMediaPath()
                }
            }
        }
    }

    /**
     * Every method reads the audioCallEngine field at call time, so once the engine is closed and
     * nulled the controller does nothing and reports 0.
     */
    private fun buildCallMediaController(
        engine: AudioCallEngine
    ): MediaRouteCoordinator.CallMediaController {
        return object : MediaRouteCoordinator.CallMediaController {
            override fun muteMicrophone(muted: Boolean) {
                audioCallEngine?.setMicrophoneMuted(muted)
            }

            override fun sendKeepalive() {
                audioCallEngine?.sendMediaKeepalive()
            }

            override fun seedIceServers(servers: List<PeerConnection.IceServer>) {
                audioCallEngine?.seedIceServers(servers)
            }

            override fun restartIceWithServers(servers: List<PeerConnection.IceServer>) {
                audioCallEngine?.restartIceWithServers(servers)
            }

            override fun getListenerLastFrameElapsedRealtimeMs(): Long =
                audioCallEngine?.lastIncomingFrameElapsedRealtimeMs ?: 0L

            override fun getPeerListenerLastFrameElapsedRealtimeMs(): Long =
                audioCallEngine?.peerLastIncomingFrameElapsedRealtimeMs ?: 0L
        }
    }

    private fun startDisconnectSignal() {
        // Idempotent, so a second call while the beep loop runs does not start another generator.
        if (disconnectSignalJob?.isActive == true) return
        disconnectSignalJob = viewLifecycleOwner.lifecycleScope.launch {
            // Volume 80 on the 0–100 scale. The loop plays a 200 ms beep once per second until
            // cancelled.
            val toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            try {
                while (isActive) {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                    delay(1_000)
                }
            } finally {
                // Runs on cancellation too, including when the view is destroyed, so the generator
                // is always released.
                toneGenerator.release()
            }
        }
    }

    private fun stopDisconnectSignal() {
        disconnectSignalJob?.cancel()
        disconnectSignalJob = null
    }

    private fun persistInterruptedCallSession() {
        val userId = getSessionManager().getCurrentUserId() ?: return
        // The label is read on the calling thread before switching to IO, where views must not be
        // touched.
        val path = _binding?.callProtocolText?.text?.toString()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Database failures are swallowed. Without a current user nothing is saved.
            runCatching {
                AppDatabase.getInstance(requireContext()).interruptedCallDao().set(
                    InterruptedCallEntity(
                        userId,
                        callId,
                        peerId,
                        peerName,
                        isIncoming,
                        path,
                        System.currentTimeMillis()
                    )
                )
            }
        }
    }

    private fun clearInterruptedCallSession() {
        val userId = getSessionManager().getCurrentUserId() ?: return
        val appContext = requireContext().applicationContext
        // GlobalScope with the application context lets the clear finish even after this
        // fragment's view or the fragment itself is gone.
        GlobalScope.launch(Dispatchers.IO) {
            clearInterruptedCallSessionRecord(appContext, userId)
        }
    }

    /**
     * With no WebRTC engine, mute and the ICE calls are no-ops. Only keepalive and frame timing do
     * anything.
     */
    private fun buildForceTorMediaController(): MediaRouteCoordinator.CallMediaController {
        return object : MediaRouteCoordinator.CallMediaController {
            override fun muteMicrophone(muted: Boolean) {}

            override fun sendKeepalive() {
                sendTorMediaKeepalive()
            }

            override fun seedIceServers(servers: List<PeerConnection.IceServer>) {}

            override fun restartIceWithServers(servers: List<PeerConnection.IceServer>) {}

            override fun getListenerLastFrameElapsedRealtimeMs(): Long =
                getLastTorIncomingFrameAtElapsedRealtimeMs()
        }
    }

    private fun buildForceHttpPollingMediaController(): MediaRouteCoordinator.CallMediaController {
        return object : MediaRouteCoordinator.CallMediaController {
            override fun muteMicrophone(muted: Boolean) {}

            override fun sendKeepalive() {
                sendPollingKeepalive()
            }

            override fun seedIceServers(servers: List<PeerConnection.IceServer>) {}

            override fun restartIceWithServers(servers: List<PeerConnection.IceServer>) {}

            override fun getListenerLastFrameElapsedRealtimeMs(): Long =
                getLastTorIncomingFrameAtElapsedRealtimeMs()
        }
    }

    private fun buildForceTlsTcpMediaController(): MediaRouteCoordinator.CallMediaController {
        return object : MediaRouteCoordinator.CallMediaController {
            override fun muteMicrophone(muted: Boolean) {}

            override fun sendKeepalive() {
                sendTlsTcpKeepalive()
            }

            override fun seedIceServers(servers: List<PeerConnection.IceServer>) {}

            override fun restartIceWithServers(servers: List<PeerConnection.IceServer>) {}

            override fun getListenerLastFrameElapsedRealtimeMs(): Long =
                getLastTorIncomingFrameAtElapsedRealtimeMs()
        }
    }

    private fun reportMediaPermanentlyLostShared() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // The blink is stopped before the early returns, so it ends even when the loss is
            // ignored.
            stopTorConnectingBlink()
            if (!isAdded || terminalStateReached) return@launch
            // A loss during a protocol switch is expected and does not end the call.
            if (protocolSwitchInProgress) return@launch
            if (ConnectionTransportManager.isForceTorMediaEnabled()) {
                Toast.makeText(requireContext(), "Tor connection failed", Toast.LENGTH_LONG).show()
            }
            if (httpPollingOnlyCallBound) {
                Toast.makeText(requireContext(), "HTTP Polling connection failed", Toast.LENGTH_LONG).show()
            }
            renderTerminalState("ended")
            // Dismissal is queued after the terminal state is rendered. Allowing state loss
            // permits it after onSaveInstanceState.
            lifecycleScope.launch {
                if (isAdded) dismissAllowingStateLoss()
            }
        }
    }

    /**
     * The first match wins, so order matters. Raw TIER numbers are zero-based, e.g. "TIER0" gives
     * "Tier 1". Unmatched labels are returned unchanged.
     */
    private fun toTierDisplayLabel(rawLabel: String): String {
        val normalized = rawLabel.uppercase()
        return when {
            normalized.contains("TIER0") || normalized.contains("DIRECT") -> "Tier 1"
            normalized.contains("TIER1") || normalized.contains("METERED") -> "Tier 2"
            normalized.contains("TIER2") || normalized.contains("OWN_COTURN") || normalized.contains("OWN)") -> "Tier 3"
            normalized.contains("TIER3") || normalized.contains("HTTP") || normalized.contains("POLLING") -> "Tier 4"
            normalized.contains("TIER4") || normalized.contains("TOR") -> "Tier 5"
            normalized.contains("TIER5") || normalized.contains("TLS") -> "Tier 6"
            else -> rawLabel
        }
    }

    /**
     * Shows the tier of the active call media path and ends the Tor connecting blink; if the
     * blink was running and the path is Tor, the connected chime is played.
     */
    private fun reportProtocolLabelShared(label: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            if (!isAdded || _binding == null) return@launch
            // Read before stopTorConnectingBlink(), so the chime depends on whether the blink was
            // running.
            val wasBlinking = torConnectingBlinkJob != null
            stopTorConnectingBlink()
            binding.callProtocolText.text = toTierDisplayLabel(label)
            binding.callProtocolText.visibility = View.VISIBLE
            if (wasBlinking && label.startsWith("TOR")) {
                playTorConnectedChime()
            }
        }
    }

    companion object {
        private const val TAG = "CallScreenFragment"
    }
}
