package com.dravelix.app.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import com.dravelix.app.R
import com.dravelix.app.billing.EntitlementManager
import com.dravelix.app.billing.PaymentResultDialog
import com.dravelix.app.billing.PlanGate
import com.dravelix.app.data.PresenceManager
import com.dravelix.app.data.SessionManager
import com.dravelix.app.databinding.ActivityMainBinding
import com.dravelix.app.databinding.DialogIncomingCallBinding
import com.dravelix.app.push.ChatPresence
import com.dravelix.app.push.EXTRA_CALL_ACCEPTED
import com.dravelix.app.push.IncomingCallNotifier
import com.dravelix.app.push.IncomingCallOverlayService
import com.dravelix.app.push.PstnIncomingCalls
import com.dravelix.app.push.showCaller
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.account.AccountSettingsFragment
import com.dravelix.app.ui.account.AiSettingsFragment
import com.dravelix.app.ui.auth.LoginFragment
import com.dravelix.app.ui.auth.RegisterFragment
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.call.CallScreenFragment
import com.dravelix.app.ui.call.VideoCallScreenFragment
import com.dravelix.app.ui.call.acceptCallFromUi
import com.dravelix.app.ui.chat.ChatFragment
import com.dravelix.app.ui.circle.CircleChatFragment
import com.dravelix.app.ui.circle.CircleMapFragment
import com.dravelix.app.ui.dialer.DialerFragment
import com.dravelix.app.ui.dialer.PstnCallScreenFragment
import com.dravelix.app.ui.location.GeoAlertsScreenFragment
import com.dravelix.app.ui.location.LocationScreenFragment
import com.dravelix.app.ui.users.UsersFragment
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's one activity. Screens are fragments in fragmentContainer; on a wide screen a chat can
 * sit beside the list in detailContainer.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the activity was recreated, e.g. after a rotation.
        if (savedInstanceState != null) lastConfigChangeAt = SystemClock.elapsedRealtime()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (savedInstanceState == null) {
            if (hasSession()) showUsersScreen() else showLoginScreen()
            openFromNotification(intent)
            showPaymentResult(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromNotification(intent)
        showPaymentResult(intent)
    }

    /** The checkout's return into the app (com.dravelix.app://payment-result?status=…&sessionId=…) shows its result. */
    private fun showPaymentResult(intent: Intent?) {
        val link = intent?.data?.takeIf { it.scheme == "com.dravelix.app" && it.host == "payment-result" } ?: return
        PaymentResultDialog.show(this, link.getQueryParameter("status"), link.getQueryParameter("sessionId"))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lastConfigChangeAt = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        ChatPresence.appVisible = true
    }

    override fun onPause() {
        ChatPresence.appVisible = false
        super.onPause()
    }

    private fun hasSession(): Boolean = !SessionManager(this).getAuthToken().isNullOrBlank()

    /**
     * A message notification opens its chat or circle chat, an incoming-call one its ring, a
     * geo-alert's Track the contact's location; once a session exists. The ring's Accept answers
     * the call (an app call accepted on the overlay's card is answered at once), its Decline
     * declines it; a phone-network call is answered or rejected on the line.
     */
    private fun openFromNotification(intent: Intent?) {
        if (intent == null || !hasSession()) return
        val peerId = intent.getStringExtra("extra_open_chat_peer_id")
        val circleId = intent.getStringExtra("extra_open_circle_id")
        val callId = intent.getStringExtra("extra_call_id")
        val trackedId = intent.getStringExtra("extra_target_user_id")
        val pstnCallId = intent.getStringExtra(PstnIncomingCalls.EXTRA_PSTN_CALL_ID)
        if (!pstnCallId.isNullOrBlank()) {
            val number = intent.getStringExtra(PstnIncomingCalls.EXTRA_PSTN_CALLER_NUMBER).orEmpty()
            val name = intent.getStringExtra(PstnIncomingCalls.EXTRA_PSTN_CALLER_NAME)
            val lineCall = runCatching { UUID.fromString(pstnCallId) }.getOrNull()
            showRing(pstnCallId, "audio", name?.takeIf { it.isNotBlank() } ?: number, null, null, accept = {
                PstnIncomingCalls.ended(this, pstnCallId)
                // Only a call that the line answered has a screen: one the far end gave up has none.
                if (lineCall?.let { TelnyxLine.answer(it) } == true) {
                    PstnCallScreenFragment.newInstance(number, name, incomingCallId = pstnCallId)
                        .show(supportFragmentManager, "pstn_call")
                }
            }) {
                PstnIncomingCalls.ended(this, pstnCallId)
                lineCall?.let { TelnyxLine.reject(it) }
            }
        } else if (!callId.isNullOrBlank()) {
            val callerName = intent.getStringExtra("extra_caller_name").orEmpty()
            val callerId = intent.getStringExtra("extra_caller_id").orEmpty()
            val callType = intent.getStringExtra("extra_call_type") ?: "audio"
            val accept = {
                if (callType == "video") showVideoCallScreen(callId, true, callerName, callerId)
                else showCallScreen(callId, true, callerName, callerId)
            }
            if (intent.getBooleanExtra(EXTRA_CALL_ACCEPTED, false)) return accept()
            showRing(callId, callType, callerName, intent.getStringExtra("extra_caller_language"), intent.getStringExtra("extra_call_source"), accept) {
                silenceIncomingCall(callId)
                lifecycleScope.launch { runCatching { RetrofitClient.create().declineCall(callId) } }
            }
        } else if (!trackedId.isNullOrBlank()) {
            showLocationScreen(trackedId, intent.getStringExtra("extra_target_name").orEmpty())
        } else if (!peerId.isNullOrBlank()) {
            showChatScreen(peerId, intent.getStringExtra("extra_open_chat_peer_name").orEmpty())
        } else if (!circleId.isNullOrBlank()) {
            showCircleChatScreen(circleId, intent.getStringExtra("extra_open_circle_name").orEmpty())
        }
    }

    /** The incoming card over the app, until its Accept or Decline is tapped or the call's ring ends. */
    private fun showRing(callId: String, callType: String, callerName: String, callerLanguage: String?, callSource: String?, accept: () -> Unit, decline: () -> Unit) {
        val card = DialogIncomingCallBinding.inflate(layoutInflater)
        card.showCaller(callType, callerName, callerLanguage, callSource)
        val ring = AlertDialog.Builder(this).setView(card.root).setCancelable(false).show()
        val closes = lifecycleScope.launch { IncomingCallNotifier.ringsEnded.first { it == callId }; ring.dismiss() }
        ring.setOnDismissListener { closes.cancel() }
        card.incomingCallAcceptButton.setOnClickListener { ring.dismiss(); accept() }
        card.incomingCallCancelButton.setOnClickListener { ring.dismiss(); decline() }
    }

    /** A screen on the back stack returns to the one it was opened from; one that clears it (home, login) leaves none. */
    private fun showScreen(fragment: Fragment, addToBackStack: Boolean = false, clearBackStack: Boolean = false) {
        if (clearBackStack) supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    fun showLoginScreen() {
        // Signed out: the control route and presence stop until the next session.
        PresenceManager.stop()
        ConnectionTransportManager.stop()
        PlanGate.clear()
        EntitlementManager.clear()
        closeChatInSidePane()
        showScreen(LoginFragment(), clearBackStack = true)
    }

    fun showRegisterScreen() {
        showScreen(RegisterFragment(), addToBackStack = true)
    }

    fun showUsersScreen() {
        // A session exists: the control route (server events) and presence run while it lasts.
        val sessionManager = SessionManager(this)
        ConnectionTransportManager.start(applicationContext, sessionManager)
        PresenceManager.start(applicationContext, sessionManager)
        // The signed-in user's plan and entitlements, for the screens that check them.
        lifecycleScope.launch {
            PlanGate.refresh()
            EntitlementManager.refresh()
        }
        showScreen(UsersFragment(), clearBackStack = true)
    }

    fun showAccountSettingsScreen(openInviteDialog: Boolean = false) {
        showScreen(AccountSettingsFragment.newInstance(openInviteDialog), addToBackStack = true)
    }

    fun showAiSettingsScreen() {
        showScreen(AiSettingsFragment(), addToBackStack = true)
    }

    fun showDialerScreen() {
        showScreen(DialerFragment(), addToBackStack = true)
    }

    fun showChatScreen(
        peerId: String,
        peerName: String,
        peerAvatarPath: String? = null,
        peerLanguageCode: String? = null,
        peerIsOnline: Boolean = false,
        peerLastSeenAt: String? = null,
        peerConnectionStatus: String? = null,
    ) {
        val chat = ChatFragment.newInstance(
            peerId, peerName, peerAvatarPath, peerLanguageCode, peerIsOnline, peerLastSeenAt, peerConnectionStatus,
        )
        // A wide screen keeps the list and shows the chat beside it.
        if (resources.configuration.screenWidthDp < 600) return showScreen(chat, addToBackStack = true)
        binding.detailContainer.visibility = View.VISIBLE
        binding.paneDivider.visibility = View.VISIBLE
        binding.detailPlaceholder.visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(R.id.detailContainer, chat).commit()
    }

    fun showLocationScreen(peerId: String, peerName: String) {
        showScreen(LocationScreenFragment.newInstance(peerId, peerName), addToBackStack = true)
    }

    fun showGeoAlertsScreen(peerId: String, peerName: String) {
        showScreen(GeoAlertsScreenFragment.newInstance(peerId, peerName), addToBackStack = true)
    }

    fun showCallScreen(sessionId: String, isIncoming: Boolean, peerName: String, peerId: String) {
        // Full screen over whatever is shown; it returns there when the call ends.
        val screen = CallScreenFragment.newInstance(sessionId, isIncoming, peerName = peerName, peerId = peerId)
        screen.show(supportFragmentManager, "call_screen")
        // The callee opens it from the ring's Accept, so it answers the call once it shows.
        if (isIncoming) screen.lifecycleScope.launch {
            screen.withStarted {}
            screen.acceptCallFromUi()
        }
    }

    fun showVideoCallScreen(sessionId: String, isIncoming: Boolean, peerName: String, peerId: String) {
        // Full screen over whatever is shown, like the audio call's screen.
        fun show(status: String?) = VideoCallScreenFragment.newInstance(sessionId, isIncoming, status, peerName, peerId)
            .show(supportFragmentManager, "video_call_screen")
        if (!isIncoming) return show(null)
        // The callee opens it from the ring's Accept: the call is answered first, and the screen opens on it.
        lifecycleScope.launch {
            val accepted = runCatching { RetrofitClient.create().acceptCall(sessionId).isSuccessful }.getOrDefault(false)
            if (accepted) silenceIncomingCall(sessionId)
            withStarted { show(if (accepted) "accepted" else null) }
        }
    }

    fun silenceIncomingCall(callId: String) {
        // The ring of this call: its vibration, its notification and its cards.
        IncomingCallNotifier.ended(this, callId)
        stopService(Intent(this, IncomingCallOverlayService::class.java))
    }

    fun showCircleChatScreen(circleId: String, circleName: String) {
        showScreen(CircleChatFragment.newInstance(circleId, circleName), addToBackStack = true)
    }

    fun showCircleMapScreen(circleId: String, circleName: String, cameFromGroupVoice: Boolean = false) {
        showScreen(CircleMapFragment.newInstance(circleId, circleName, cameFromGroupVoice), addToBackStack = true)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume-up is push-to-talk on a circle's map while its group voice runs there.
        val map = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? CircleMapFragment
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.action != KeyEvent.ACTION_MULTIPLE &&
            map?.handleVolumeUpKey(event.action == KeyEvent.ACTION_DOWN, event.repeatCount) == true
        ) return true
        return super.dispatchKeyEvent(event)
    }

    fun isChatInSidePane(): Boolean =
        supportFragmentManager.findFragmentById(R.id.detailContainer) != null

    fun closeChatInSidePane() {
        val chat = supportFragmentManager.findFragmentById(R.id.detailContainer) ?: return
        supportFragmentManager.beginTransaction().remove(chat).commit()
        binding.detailPlaceholder.visibility = View.VISIBLE
    }

    companion object {
        /** Taps that land this soon after a rotation or resize are taken as accidental. */
        private const val CONFIG_CHANGE_GUARD_MS = 800L

        @Volatile
        private var lastConfigChangeAt = 0L

        fun recentConfigChange(): Boolean =
            lastConfigChangeAt != 0L &&
                SystemClock.elapsedRealtime() - lastConfigChangeAt < CONFIG_CHANGE_GUARD_MS
    }
}
