/*
 * Sets up the chat screen with a single peer once its view exists: it restores session state,
 * finds and wires the views, and starts loading data. The user's language code comes from the
 * session if it is a valid tag. Otherwise it is fetched from the profile in the background and
 * saved once resolved. Peer presence is seeded from PresenceManager's last known presence before
 * the header is drawn. Buttons hand off to MainActivity screens, dialogs, BalanceGate and
 * SharedListFlow. Setup ends by loading cached messages, then remote ones, then starting realtime
 * events and the location access check.
 */
package com.dravelix.app.ui.chat

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.data.PresenceManager
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.BalanceGate
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.dialer.PstnCallHistoryDialog
import com.dravelix.app.ui.sharedlist.SharedListChatContext
import com.dravelix.app.ui.sharedlist.SharedListFlow
import com.dravelix.app.util.AudioPermissionHelper
import kotlinx.coroutines.launch

class ChatFragment : Fragment() {
    private lateinit var chatPeerNameView: TextView
    private lateinit var chatMessageList: RecyclerView
    private var chatEmptyStateView: TextView? = null
    private var chatInput: EditText? = null
    private lateinit var chatLocationButtonView: View
    private lateinit var chatGeoAlertsButtonView: View

    private lateinit var chatPhotoButtonView: View
    private lateinit var chatVoiceInputButtonView: ImageView
    private var voiceInputPermissionHelper: AudioPermissionHelper? = null
    private var voiceInputRecognizer: ChatVoiceInputRecognizer? = null
    private var currentUserId: String? = null

    /**
     * Presence starts as offline with no last-seen time or status, and keeps those defaults when
     * PresenceManager has nothing cached for peerId.
     */
    internal var peerIsOnline: Boolean = false
    internal var peerLastSeenAt: String? = null
    internal var peerConnectionStatus: String? = null
    /**
     * Empty until set; the presence lookup, the location and geo alert screens and the shared list
     * context all use it as-is, so it needs a value before the view is created.
     */
    internal var peerId: String = ""
    private var peerName: String = ""

    /** Pending delayed back navigation; non-null while a back tap is being handled. */
    private var pendingBackNavigation: Runnable? = null

    /** Shared "Shared Lists" browser + creation flow for this chat. */
    private lateinit var sharedListFlow: SharedListFlow

    /**
     * Resolved language code of the current user's primary language
     * (see [LanguageRepository.resolveIso]). Null when it couldn't be resolved.
     */
    private var myLanguageCode: String? = null

    /** Peer avatar file path. */
    private var peerAvatarPath: String? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When there is no auth token, RetrofitClient is not configured here at all.
        sessionManager.authToken?.let { RetrofitClient.configure(it) }
        currentUserId = sessionManager.currentUserId
        // A stored code that fails isValidLanguageTag counts as missing, so the profile fetch
        // below runs again.
        myLanguageCode = sessionManager.myLanguageCode
            ?.takeIf { ChatVoiceInputRecognizer.isValidLanguageTag(it) }
        if (myLanguageCode == null) {
            // Runs in the view's lifecycle scope and wraps both calls in runCatching, so a failed
            // request or resolution leaves myLanguageCode null; only a non-null result is saved,
            // so the fetch repeats on the next view creation.
            viewLifecycleOwner.lifecycleScope.launch {
                val raw = runCatching { api.getProfile() }.getOrNull()
                    ?.takeIf { it.isSuccessful }?.body()?.languageCode
                val resolved = runCatching { LanguageRepository.resolveIso(api, raw) }.getOrNull()
                if (resolved != null) {
                    myLanguageCode = resolved
                    sessionManager.saveMyLanguageCode(resolved)
                }
            }
        }
        chatPeerNameView = view.findViewById(R.id.chatPeerName)
        chatMessageList = view.findViewById(R.id.chatMessageList)
        chatEmptyStateView = view.findViewById(R.id.chatEmptyState)
        chatMessageList.layoutManager = LinearLayoutManager(requireContext())
        chatMessageList.adapter = chatAdapter

        chatInput = view.findViewById(R.id.chatInput)

        // Sets the root's bottom padding to the keyboard height, e.g. 900 px while the keyboard is
        // open and 0 once it closes; the scroll is posted so it runs after layout with the new
        // padding, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.chatRoot)) { root, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, ime)
            if (ime > 0) {
                chatMessageList.post { scrollToLatest() }
            }
            insets
        }

        PresenceManager.lastKnownPresence(peerId)?.let { profile ->
            peerIsOnline = profile.is_online || profile.isOnline
            peerLastSeenAt = profile.last_seen_at ?: profile.lastSeenAt
            peerConnectionStatus = profile.effectiveConnectionStatus
        }
        chatPeerNameView.text = peerName
        refreshLocationLamp()
        ContactUiUtils.loadAvatarInto(
            viewLifecycleOwner.lifecycleScope,
            resources,
            { isAdded },
            view.findViewById<ImageView>(R.id.chatPeerAvatar),
            peerAvatarPath,
        )
        bindLanguageBadge(view)
        view.findViewById<View>(R.id.chatPeerAvatar).setOnClickListener {
            showPeerInfoDialog()
        }


        val chatBackButton = view.findViewById<View>(R.id.chatBackButton)
        chatBackButton.visibility = View.VISIBLE
        // The tap is debounced (pendingBackNavigation); the button flashes first and
        // the navigation runs after the flash.
        chatBackButton.setOnClickListener {
            // The sound plays before the pending check, so ignored repeat taps still click.
            UiClick.play(requireContext())
            val target = pendingBackNavigation
            // A tap during the 800 ms wait is dropped, so navigation is queued only once.
            if (target != null) return@setOnClickListener

            chatBackButton.isClickable = false
            // The flash lasts 800 ms, the same delay as the postDelayed below, so navigation
            // starts as the flash ends.
            flashButtonColorChange(chatBackButton, 800L)

            val navigate = Runnable {
                pendingBackNavigation = null
                chatBackButton.isClickable = true
                // The fragment may detach during the delay; the flag is cleared and the button
                // re-enabled first, so a detached fragment returns without leaving them stuck.
                if (!isAdded) return@Runnable
                val main = requireActivity() as MainActivity
                // In the side pane the chat is only closed there; otherwise the users screen
                // replaces it.
                if (main.isChatInSidePane()) {
                    main.closeChatInSidePane()
                    return@Runnable
                }
                main.showUsersScreen()
            }
            pendingBackNavigation = navigate
            chatBackButton.postDelayed(navigate, 800L)
        }
        val callListButton = view.findViewById<View>(R.id.chatCallListButton)
        callListButton.setOnClickListener {
            PstnCallHistoryDialog.show(this)
        }
        makeVerticallyDraggable(callListButton)
        view.findViewById<View>(R.id.chatCallButton).setOnClickListener {
            // When debounceCallButtonTap returns false, the tap is dropped before any feedback or
            // call start.
            if (!debounceCallButtonTap()) return@setOnClickListener
            playCallButtonTapFeedback(it)
            startCall()
        }
        view.findViewById<View>(R.id.chatVideoCallButton).setOnClickListener {
            if (!debounceCallButtonTap()) return@setOnClickListener
            playCallButtonTapFeedback(it)
            startVideoCall()
        }
        chatLocationButtonView = view.findViewById(R.id.chatLocationButton)
        chatLocationButtonView.setOnClickListener {
            val main = requireActivity() as MainActivity
            main.showLocationScreen(peerId, peerName)
        }


        chatGeoAlertsButtonView = view.findViewById(R.id.chatGeoAlertsButton)
        chatGeoAlertsButtonView.setOnClickListener {
            // The MainActivity cast and navigation run only inside the BalanceGate callback, not
            // at tap time.
            BalanceGate.check(requireContext(), viewLifecycleOwner.lifecycleScope, api) {
                val main = requireActivity() as MainActivity
                main.showGeoAlertsScreen(peerId, peerName)
            }
        }

        // Geo Alerts + Open Map are laid out as one draggable stack whose offset is persisted.
        val geoMapStack = listOf(chatGeoAlertsButtonView, chatLocationButtonView)
        // Both buttons share one offset key in a private prefs file, so they move and restore
        // together.
        val uiPrefs = requireContext().getSharedPreferences("chat_ui_prefs", Context.MODE_PRIVATE)
        DraggableButtonStack.attach(geoMapStack, uiPrefs, "map_buttons_offset_y")

        view.findViewById<View>(R.id.chatSendButton).setOnClickListener {
            flashSendButton(it)
            sendCurrentInput()
        }

        chatPhotoButtonView = view.findViewById(R.id.chatPhotoButton)
        chatPhotoButtonView.setOnClickListener { showPhotoSourceChooser() }

        voiceInputPermissionHelper = AudioPermissionHelper(this) { granted ->
            if (!granted && isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Microphone permission is required to dictate a message",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        chatVoiceInputButtonView = view.findViewById(R.id.chatVoiceInputButton)
        voiceInputRecognizer = ChatVoiceInputRecognizer(requireContext())
        chatVoiceInputButtonView.setOnClickListener {
            onVoiceInputButtonTapped()
        }
        // Scoped to the "private" chat with peerId; its callback reloads messages through
        // loadMessages.
        sharedListFlow = SharedListFlow(
            this,
            api,
            SharedListChatContext("private", peerId),
            { loadMessages() },
        )
        view.findViewById<View>(R.id.chatCardButton).setOnClickListener {
            sharedListFlow.showTypePicker()
        }


        // Cached messages are shown first, then refreshed from the network, before realtime events
        // and the location access status start.
        loadLocalMessagesFirst()
        loadMessages()
        startRealtimeEvents()
        loadLocationAccessStatus()
    }


}
