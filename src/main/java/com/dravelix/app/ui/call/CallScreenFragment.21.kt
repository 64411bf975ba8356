package com.dravelix.app.ui.call

import android.content.BroadcastReceiver
import android.media.ToneGenerator
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.network.SignalRequest
import com.dravelix.app.service.CallForegroundService
import com.dravelix.app.transport.ConnectionTransportManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {

    private var _binding: FragmentCallBinding? = null

    /** Unique call identifier for this session. */
    private var callId: String = ""

    /** True if this is an incoming call, false for outgoing. */
    private var isIncoming: Boolean = false

    /** Initial status passed in when the screen is created. */
    private var initialStatus: String? = null

    /** Optional metadata passed in from call entry points. */
    private var peerName: String? = null
    private var peerId: String? = null
    private var callSource: String? = null

    /** Whether the call-acceptance tone has already been played. */
    private var acceptTonePlayed = false

    /** Tone generator for UI button feedback. */
    private var buttonToneGenerator: ToneGenerator? = null

    /** Audio call engine for WebRTC-based direct audio. */
    private var audioCallEngine: AudioCallEngine? = null

    /** Audio engine for the Tor media tier. */
    private var torAudioEngine: TorAudioEngine? = null
    private var torOnlyCallBound = false

    /** Audio engine for the HTTP polling media tier. */
    private var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var httpPollingOnlyCallBound = false

    /** Audio engine for the TLS/TCP media tier. */
    private var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var tlsTcpOnlyCallBound = false

    /** Whether a manually selected stream tier is in use. */
    private var manualStreamTierActive = false

    /** Whether translation audio is currently playing. */
    private var translationAudioActive = false

    /** Proximity wake lock to turn off screen when held to ear. */
    private var proximityWakeLock: PowerManager.WakeLock? = null

    private var volumeChangeReceiver: BroadcastReceiver? = null

    /** Whether this fragment has already taken the accepted-session start path. */
    private var acceptedSessionStarted = false

    /** Prevent double-processing terminal call states from overlapping signals. */
    private var terminalStateReached = false

    /**
     * Whether the local user actually accepted this call at some point. Gates the
     * end-call request issued from [onDestroyView].
     */
    private var everAccepted = false

    /**
     * Caller-only: whether we already started an outgoing WebRTC offer for this session.
     * Prevents duplicate offer creation across concurrent status-change / receiver signals.
     */
    private var offerStarted = false

    /** Periodic call heartbeat timer so the backend can expire abandoned calls. */
    private var callHeartbeatJob: Job? = null


    /**
     * Emit a call signaling message to the remote party.
     *
     * @param type The message type.
     * @param receiverId Optional receiver ID.
     * @param payload The signal payload.
     */
    private suspend fun sendSignal(
        type: String,
        receiverId: String?,
        payload: SignalPayload?,
    ) {
        try {
            getApi().sendSignal(
                callId,
                SignalRequest(
                    type,
                    payload,
                    receiverId,
                ),
            )
        } catch (e: Exception) {
            // Signaling failure should not crash the call flow; log and continue.
            Log.w("CallScreenFragment", "sendSignal($type) failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun startCallHeartbeat() {
        // Keeps a second start from launching a parallel heartbeat loop. A finished or cancelled
        // job is replaced.
        if (callHeartbeatJob != null && callHeartbeatJob?.isActive == true) return
        callHeartbeatJob = viewLifecycleOwner.lifecycleScope.launch {

            // terminalStateReached is checked only once per cycle, so one more heartbeat can go
            // out up to 15 s after the call ends.
            while (isActive && !terminalStateReached) {
                try {
                    getApi().heartbeatCall(callId)
                } catch (e: CancellationException) {
                    // Cancellation must propagate, or the generic catch below would swallow it and
                    // keep the loop alive after the view is destroyed.
                    throw e
                } catch (e: Exception) {
                    // Best-effort only; normal call signaling continues without interruption.
                }
                // The first heartbeat goes out at once, then one every 15 seconds until
                // cancellation or a terminal state.
                delay(15_000L)
            }
        }
    }

    override fun onDestroyView() {
        volumeChangeReceiver?.let {
            // unregisterReceiver throws if the receiver is no longer registered, so that failure
            // is ignored.
            runCatching { context?.unregisterReceiver(it) }
            volumeChangeReceiver = null
        }

        // The heartbeat stops on every view destruction, even when the call itself is kept alive.
        callHeartbeatJob?.cancel()
        callHeartbeatJob = null

        // Computed before the per-session flags are reset below. If the view is destroyed without
        // removal and the call is not terminal, engines, transports and the foreground service
        // stay alive.
        val shouldTearDown = isRemoving || terminalStateReached

        // When the dialog is being removed before the call reached a terminal state,
        // end an accepted call on the server.
        if (isRemoving && !terminalStateReached && everAccepted && callId.isNotEmpty()) {
            // Snapshot of the id, so the request sent after this view is gone still names the call
            // being ended.
            val endingCallId = callId
            val appContext = context?.applicationContext
            if (appContext != null) {
                // A standalone IO scope is used because the view lifecycle scope is cancelled with
                // this view. The request runs only while a context is still attached.
                CoroutineScope(Dispatchers.IO).launch {
                    endCallOnDestroy(endingCallId)
                }
            }
        }

        // Restore orientation after the call screen goes away.
        runCatching {
            // requireActivity throws when the fragment is detached, which the runCatching absorbs.
            requireActivity().requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        buttonToneGenerator?.release()
        buttonToneGenerator = null

        // Releasing a wake lock that is not held throws, so release only when held.
        proximityWakeLock?.let { wl ->
            if (wl.isHeld) wl.release()
        }
        proximityWakeLock = null

        // Ringing and level monitoring stop whether or not the session is torn down.
        stopRingingSounds()
        stopAudioLevelMonitoring()

        if (shouldTearDown) {
            stopRealtimeCallEvents()
            stopCallStatusPollFallback()
            ConnectionTransportManager.unbindActiveCall()

            stopTranslationAudio()
            translationAudioActive = false

            audioCallEngine?.close()
            audioCallEngine = null

            torAudioEngine?.stop()
            torAudioEngine = null
            torOnlyCallBound = false

            httpPollingAudioEngine?.stop()
            httpPollingAudioEngine = null
            httpPollingOnlyCallBound = false

            tlsTcpAudioEngine?.stop()
            tlsTcpAudioEngine = null
            tlsTcpOnlyCallBound = false
            manualStreamTierActive = false
            stopSignalBacklogRefetch()
            context?.applicationContext?.let { CallForegroundService.stop(it) }

            // Reset all per-session flags so the next call starts from a clean state.
            terminalStateReached = true
            acceptTonePlayed = false
            offerStarted = false
            acceptedSessionStarted = false
        }
        // The binding is cleared last so the teardown above can still reach views.
        super.onDestroyView()
        _binding = null
    }

    /** Media transport currently carrying call audio. */
    private enum class ActiveMediaTransport {
        WEBRTC,
        HTTP_POLLING,
        TLS_TCP,
        TOR,
    }

    /** A line in the live transcript feed. */
    private class LiveFeedLine(
        val view: TextView,
        val speakerKey: String,
        val previousSpeaker: String?,
    )

    /** Live transcript text waiting to be shown. */
    private class PendingLive(
        val speakerId: String?,
        val speakerName: String?,
        val text: String,
    )

    companion object {
        /**
         * Create a new CallScreenFragment for the given call.
         *
         * @param callId The unique identifier of the call.
         * @param isIncoming Whether this is an incoming call (true) or outgoing call (false).
         * @param initialStatus Optional initial call status.
         * @param peerName Optional displayed peer name.
         * @param peerId Optional peer identifier when available.
         * @param callSource Optional source descriptor.
         */
        fun newInstance(
            callId: String,
            isIncoming: Boolean,
            initialStatus: String? = null,
            peerName: String? = null,
            peerId: String? = null,
            callSource: String? = null,
        ): CallScreenFragment {
            val fragment = CallScreenFragment()
            val args = Bundle()
            // Values go in the arguments Bundle, so they survive fragment recreation. Null
            // optional values are stored as null.
            args.putString("call_id", callId)
            args.putBoolean("is_incoming", isIncoming)
            args.putString("initial_status", initialStatus)
            args.putString("peer_name", peerName)
            args.putString("peer_id", peerId)
            args.putString("call_source", callSource)
            fragment.arguments = args
            return fragment
        }
    }
}
