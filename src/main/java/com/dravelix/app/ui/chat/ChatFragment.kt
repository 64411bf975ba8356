/*
 * Hosts a one-to-one chat with a single peer, reading that peer's id, name, avatar, language and
 * presence from the fragment arguments in onCreate. Image sources all end in uploadChatImage: a
 * gallery pick, a camera capture, or a capture reached after the camera permission is granted. The
 * camera URI and any bitmap waiting to be saved are parked in fields before a launcher starts,
 * then read back and cleared in its callback. The API client, the message DAO and the adapter are
 * created lazily on first use.
 */
/*
 * Sets up the chat screen with a single peer once its view exists: it restores session state,
 * finds and wires the views, and starts loading data. The user's language code comes from the
 * session if it is a valid tag. Otherwise it is fetched from the profile in the background and
 * saved once resolved. Peer presence is seeded from PresenceManager's last known presence before
 * the header is drawn. Buttons hand off to MainActivity screens, dialogs, BalanceGate and
 * SharedListFlow. Setup ends by loading cached messages, then remote ones, then starting realtime
 * events and the location access check.
 */
/*
 * Runs the chat screen for one peer. It shows cached messages, then gets the peer's
 * location-sharing flag and the language flags for the peer and for the current user. It starts
 * voice or video calls and passes the returned session to MainActivity, and it formats the peer's
 * last-seen text. Network and disk work runs in lifecycle coroutines, and most results are applied
 * only while the fragment is still added. peerId must be assigned before any method that calls the
 * API.
 */
/*
 * Runs one chat screen with a peer, where the user can send typed text, dictated text or a photo.
 * Text goes straight to api.sendMessage. Voice input toggles a ChatVoiceInputRecognizer and
 * writes its results into the same input field. Photos come from the gallery or camera and go
 * through uploadChatImage, which reads the bytes, shrinks them with ImageProcessor, shows a
 * pending placeholder, then posts a multipart request. Both kinds of send call loadMessages after
 * the server accepts them, and the upload flags lock the photo button until the attempt ends.
 */
/*
 * Shows a one-to-one chat with the peer in peerId: loadMessages fetches the newest page, merges it
 * into loadedMessages, renders it, saves it in the background and removes stored rows for messages
 * that dropped out of the list. Images open in a full-screen dialog that loads them from
 * ChatImageCache. From there they can be saved to Pictures/Connector. On Android 10 and later the
 * save goes through MediaStore. On older versions it writes a file directly, and if the storage
 * permission is missing it first parks the bitmap in pendingSaveBitmap for the permission
 * callback.
 */
/*
 * Shows a conversation with one peer by holding the fetched messages in loadedMessages, turning
 * them into list rows and handing those rows to chatAdapter. Realtime control events either start
 * a main-thread call to reloadMessagesIfAdded or update the peer's presence. Paging prepends
 * older pages to the same list and then re-renders without jumping the scroll position. Menu
 * actions run as suspend requests through one helper that carries the error text. The remaining
 * helpers format server timestamps, call durations and the styled tick marks next to a message
 * time.
 */
/*
 * Shows a chat with one peer and handles that screen's call controls and call-log rows. On resume
 * it marks the peer's chat as open, clears that peer's notifications and refreshes a location dot
 * from the user list. On pause it clears the open mark, and on view teardown it releases the
 * posted callback, control listener, tone generator, recognizer and shared-list flow. The call
 * button gets a click sound, a one-second dark flash and a short tone, can be dragged vertically
 * within its parent, and ignores repeat taps within one second.
 */
/*
 * Renders a chat conversation as a RecyclerView list of mixed rows: plain and alert text bubbles,
 * image messages, call entries, shared-list cards, a load-earlier button, and images that are
 * still uploading. ChatMessagesAdapter maps each ChatListItem to a numeric view type, creates the
 * holder for that type, and passes the item to that holder's bind. The holders compare the sender
 * with the fragment's currentUserId to set alignment and read-receipt ticks, and they start image
 * loads in the view lifecycle scope. newInstance packs the peer details into the fragment's
 * argument Bundle under fixed string keys.
 */
package com.dravelix.app.ui.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ScaleXSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.data.PresenceManager
import com.dravelix.app.data.SessionManager
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.data.local.ChatMessageDao
import com.dravelix.app.domain.AudioProcessingPrefs
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.domain.WebRtcFactoryPool
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SendMessageRequest
import com.dravelix.app.network.StartCallRequest
import com.dravelix.app.network.UserProfile
import com.dravelix.app.network.extractErrorMessage
import com.dravelix.app.push.ChatMessageNotifier
import com.dravelix.app.push.ChatPresence
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.BalanceGate
import com.dravelix.app.ui.common.ChatImageCache
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.ImageInfoText
import com.dravelix.app.ui.common.ImageOrientationUtils
import com.dravelix.app.ui.common.LocationLamp
import com.dravelix.app.ui.common.MessageActions
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.ui.dialer.PstnCallHistoryDialog
import com.dravelix.app.ui.groups.ContactGroupPickerDialog
import com.dravelix.app.ui.sharedlist.SharedListChatContext
import com.dravelix.app.ui.sharedlist.SharedListFlow
import com.dravelix.app.util.AudioPermissionHelper
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Holds one peer's identity and profile data and builds a peer info dialog that edits group
 * membership, audio processing, text sharing and self translation for that peer.
 */

// Message list adapter, the view holders for the chat rows, and the companion factory that
// builds the fragment with its arguments.
// Members of ChatFragment declared in its other parts that these use:
//   constructor()
//   private fun formatFileSize(i: Int): String
//   private fun showImageViewer(url: String, info: String)
//   private fun buildLoadEarlierButton(): View
//   private fun showMessageActions(anchor: View, message: ChatMessage)
//   private fun formatTime(iso: String): String
//   private fun buildMetaWithTicks(timeText: String, ticks: String): CharSequence
//   private inner class CallLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
//   private object ChatDiffCallback : DiffUtil.ItemCallback<ChatListItem>
//   sealed class ChatListItem

class ChatFragment : Fragment(R.layout.fragment_chat) {
    private lateinit var chatPeerNameView: TextView
    private lateinit var chatMessageList: RecyclerView
    private lateinit var chatEmptyStateView: TextView
    private lateinit var chatInput: EditText
    private lateinit var chatPhotoButtonView: View
    private lateinit var chatLocationButtonView: View
    private lateinit var chatGeoAlertsButtonView: View
    private lateinit var chatVoiceInputButtonView: ImageView
    private var buttonToneGenerator: ToneGenerator? = null
    private var callButtonTapLockedUntilMs = 0L

    /**
     * Built on first access, so no client exists until something in the chat actually calls the
     * API.
     */
    internal val api: ApiService by lazy { RetrofitClient.create() }
    /**
     * requireContext runs on first access, so this must first be read while the fragment is
     * attached or it throws IllegalStateException.
     */
    private val sessionManager: SessionManager by lazy { SessionManager(requireContext()) }
    /**
     * Same attachment rule as sessionManager: the database instance is looked up from
     * requireContext on first read.
     */
    internal val chatMessageDao: ChatMessageDao by lazy { AppDatabase.getInstance(requireContext()).chatMessageDao() }
    private val gson = Gson()
    private var isUploadingImage = false
    private var currentUserId: String? = null
    private var peerSharesLocationWithMe = false
    private var pendingBackNavigation: Runnable? = null
    private var myLanguageCode: String? = null
    private var peerLanguageCode: String? = null
    /**
     * Empty string, never null, when no peer id argument was supplied (see onCreate).
     */
    internal var peerId: String = ""
    private var peerName: String = ""
    private var peerAvatarPath: String? = null
    internal var peerIsOnline: Boolean = false
    internal var peerLastSeenAt: String? = null
    /** Statûya pêwendiyê, bo nimûne online / offline. */
    internal var peerConnectionStatus: String = "offline"
    private lateinit var voiceInputRecognizer: ChatVoiceInputRecognizer
    private lateinit var voiceInputPermissionHelper: AudioPermissionHelper
    private var voiceInputBaseText: String = ""
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null

    private lateinit var sharedListFlow: SharedListFlow
    private var pendingUpload: ChatListItem.PendingUpload? = null

    /**
     * Paging state: messages load in pages of PAGE_SIZE (15), and these flags guard against a
     * second overlapping load of older pages.
     */
    private var initialLoadDone = false
    private var hasMoreOlder = false
    private var isLoadingOlder = false

    /**
     * Returns an empty string before onCreate has run or when the argument was missing.
     */
    fun currentPeerId(): String = peerId

    /**
     * Launchers are created as property initializers so they are registered before the fragment is
     * created, as the Activity Result API requires.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // GetContent yields null when the picker is cancelled, so only a real URI reaches the
        // upload.
        uploadChatImage(uri)
    }

    /**
     * Must be set before takePhotoLauncher is launched, because TakePicture reports only a success
     * Boolean and not the URI.
     */
    private var pendingCameraPhotoUri: Uri? = null
    private var pendingSaveBitmap: Bitmap? = null

    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraPhotoUri
        // Cleared before the success check so a stale URI can never be uploaded by a later
        // capture.
        pendingCameraPhotoUri = null
        if (success && uri != null) uploadChatImage(uri)
    }

    /**
     * Checking isAdded before the Toast avoids requireContext throwing if the fragment detached
     * while the dialog was open.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchCamera()
        else if (isAdded) Toast.makeText(requireContext(), "Camera permission is required", Toast.LENGTH_SHORT).show()
    }

    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val bitmap = pendingSaveBitmap
        // Cleared on both grant and denial so the bitmap is not kept alive after the request ends.
        pendingSaveBitmap = null
        if (granted && bitmap != null) writeImageToLegacyGallery(bitmap)
        else if (isAdded) Toast.makeText(requireContext(), "Storage permission is required to save photos", Toast.LENGTH_SHORT).show()
    }
    private val loadedMessages = mutableListOf<ChatMessage>()

    private val chatAdapter by lazy { ChatMessagesAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        peerId = arguments?.getString(ARG_PEER_ID).orEmpty()
        peerName = arguments?.getString(ARG_PEER_NAME) ?: "User"
        peerAvatarPath = arguments?.getString(ARG_PEER_AVATAR_PATH)
        peerLanguageCode = arguments?.getString(ARG_PEER_LANGUAGE_CODE)
        // The elvis covers absent arguments; a missing key already reads as false.
        peerIsOnline = arguments?.getBoolean(ARG_PEER_IS_ONLINE) ?: false
        peerLastSeenAt = arguments?.getString(ARG_PEER_LAST_SEEN_AT)
        // Depends on peerIsOnline being read first: with no status argument and online true, the
        // status becomes "online".
        peerConnectionStatus = arguments?.getString(ARG_PEER_CONNECTION_STATUS) ?: if (peerIsOnline) "online" else "offline"
    }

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

    private fun loadLocalMessagesFirst() {
        // Without a known user id there is nothing to look up, so no cache read starts.
        val userId = currentUserId ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // The disk read runs on IO. The coroutine then resumes on the lifecycle scope's main
            // dispatcher, so the list is changed and rendered on the main thread.
            val cached = withContext(Dispatchers.IO) { loadCachedRecentMessages(userId) }
            // Only show the cache if nothing has been loaded from the server in the meantime.
            if (cached.isNotEmpty() && isAdded && loadedMessages.isEmpty()) {
                loadedMessages += cached
                renderMessages(forceScrollToBottom = true)
            }
        }
    }

    private fun loadLocationAccessStatus() {
        // Uses the fragment's scope, not the view's. Any exception is swallowed and the previous
        // flag value is kept.
        lifecycleScope.launch {
            try {
                val response = api.getLocationAccessStatus(peerId)
                if (response.isSuccessful) {
                    peerSharesLocationWithMe = response.body()?.canView ?: false
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun bindLanguageBadge(view: View) {
        val row = view.findViewById<View>(R.id.chatPeerLanguageRow)
        val icon = view.findViewById<ImageView>(R.id.chatPeerLanguageFlag)
        val myLanguageIcon = view.findViewById<ImageView>(R.id.chatMyLanguageFlag)
        var myLanguageCode: String? = null
        // Applied right away with whatever LanguageRepository already holds, then applied again
        // after the refresh. A flag can therefore appear at once and update later.
        applyLanguageBadge(row, icon)
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed refresh is ignored, and the second apply reuses the existing repository
            // data.
            runCatching { LanguageRepository.refresh(api) }
            if (isAdded) applyLanguageBadge(row, icon)
            // An exception, a non-2xx response or a null body all give null, and applyMyFlag then
            // hides the user's own flag.
            myLanguageCode = runCatching { api.getProfile() }.getOrNull()?.takeIf { it.isSuccessful }?.body()?.languageCode
            if (isAdded) applyMyFlag(myLanguageCode, myLanguageIcon)
        }
    }

    private fun applyLanguageBadge(row: View, icon: ImageView) {
        val option = LanguageRepository.get(peerLanguageCode)
        val iconUrl = option?.iconUrl
        // The row is shown only when an option exists for the code and has a non-blank icon URL.
        // Otherwise the whole row is hidden.
        if (option != null && !iconUrl.isNullOrBlank()) {
            row.visibility = View.VISIBLE
            ContactUiUtils.loadCircularImage(viewLifecycleOwner.lifecycleScope, resources, { isAdded }, icon, iconUrl)
        } else {
            row.visibility = View.GONE
        }
    }

    private fun applyMyFlag(languageCode: String?, icon: ImageView) {
        val option = LanguageRepository.get(languageCode)
        val iconUrl = option?.iconUrl
        if (option != null && !iconUrl.isNullOrBlank()) {
            icon.visibility = View.VISIBLE
            ContactUiUtils.loadCircularImage(viewLifecycleOwner.lifecycleScope, resources, { isAdded }, icon, iconUrl)
        } else {
            icon.visibility = View.GONE
        }
    }

    private fun startCall() {
        lifecycleScope.launch {
            try {
                val resp = api.startCall(StartCallRequest(calleeId = peerId))
                if (resp.isSuccessful) {
                    // A successful response with no body ends the call attempt without any UI
                    // feedback.
                    val session = resp.body() ?: return@launch
                    // The host must be MainActivity. Otherwise the cast throws, and the catch
                    // below shows the exception text in a toast.
                    val activity = requireActivity() as MainActivity
                    activity.showCallScreen(
                        sessionId = session.id,
                        isIncoming = false,
                        peerName = peerName,
                        peerId = peerId,
                    )
                } else {
                    Toast.makeText(
                        requireContext(),
                        callFailureMessage(resp),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Call error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun callFailureMessage(response: Response<*>): String {
        // A 409 and every other failure differ only in the fallback text given to
        // extractErrorMessage.
        return when (response.code()) {
            409 -> response.extractErrorMessage("You are already in a call")
            else -> response.extractErrorMessage("Call creation failed")
        }
    }

    private fun startVideoCall() {
        lifecycleScope.launch {
            try {
                // Same flow as startCall, but it sends callType "video" and opens the video call
                // screen.
                val resp = api.startCall(StartCallRequest(calleeId = peerId, callType = "video"))
                if (resp.isSuccessful) {
                    val session = resp.body() ?: return@launch
                    val activity = requireActivity() as MainActivity
                    activity.showVideoCallScreen(
                        sessionId = session.id,
                        isIncoming = false,
                        peerName = peerName,
                        peerId = peerId,
                    )
                } else {
                    Toast.makeText(
                        requireContext(),
                        callFailureMessage(resp),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Call error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun formatLastSeen(iso: String?, isOnline: Boolean): String {
        // Online status wins over any timestamp. A null or blank timestamp gives an empty string.
        if (isOnline) return "Online"
        if (iso.isNullOrBlank()) return ""
        return try {
            val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
            parser.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Only the first 19 characters are parsed as UTC, which drops fractional seconds and
            // any zone suffix. Shorter or unparseable input ends up as an empty string.
            val date = parser.parse(iso.substring(0, minOf(19, iso.length))) ?: return ""
            val formatter = java.text.SimpleDateFormat("d MMM, HH:mm", java.util.Locale.getDefault())
            // The parsed instant is shown in the device's default time zone.
            formatter.timeZone = java.util.TimeZone.getDefault()
            "Last seen ${formatter.format(date)}"
        } catch (_: Exception) {
            ""
        }
    }

    // Parses a UTC ISO-8601 timestamp and formats it in the device's time zone.
    private fun formatAbsoluteTimestamp(iso: String): String {
        return try {
            // The pattern covers exactly 19 characters, so the input is cut to that length and
            // fractional seconds or a zone suffix are dropped; 12:00:00 in the input prints as
            // 14:00 on a device at UTC+2.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            val parsed = sdf.parse(iso.substring(0, minOf(19, iso.length))) ?: return "Unknown"
            val out = SimpleDateFormat("d MMM yyyy, HH:mm", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getDefault()
            }
            out.format(parsed)
        } catch (_: Exception) { "Unknown" }
    }

    /**
     * Lets callers outside this class request microphone access through the same helper the dialog
     * uses.
     */
    fun ensureMicrophonePermission(onGranted: () -> Unit) {
        voiceInputPermissionHelper.ensurePermission(this, onGranted)
    }

    private fun showPeerInfoDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_peer_info, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        (dialog.window?.setBackgroundDrawableResource(android.R.color.transparent))

        dialogView.findViewById<TextView>(R.id.peerInfoName).text = peerName
        ContactUiUtils.loadAvatarInto(
            viewLifecycleOwner.lifecycleScope,
            resources,
            { isAdded },
            dialogView.findViewById(R.id.peerInfoAvatar),
            peerAvatarPath
        )

        val countryView = dialogView.findViewById<TextView>(R.id.peerInfoCountry)
        val languageView = dialogView.findViewById<TextView>(R.id.peerInfoLanguage)
        val languageFlag = dialogView.findViewById<ImageView>(R.id.peerInfoLanguageFlag)
        // The country is always shown as a placeholder at first; the coroutine at the end of this
        // method fills it in.
        countryView.text = "..."
        // The cached list may not have the code before the refresh below, so this can show the
        // placeholder at first.
        languageView.text = LanguageRepository.get(peerLanguageCode)?.name ?: "..."

        val groupContainer = dialogView.findViewById<LinearLayout>(R.id.peerInfoGroupList)
        // Checkbox changes only take effect when Save calls saveGroupSelection; Close discards
        // them.
        ContactGroupPickerDialog.bindGroupCheckboxes(
            requireContext(), groupContainer, viewLifecycleOwner.lifecycleScope, api, sessionManager, peerId
        )

        val noiseSwitch = dialogView.findViewById<SwitchCompat>(R.id.peerInfoNoiseSwitch)
        noiseSwitch.isChecked = AudioProcessingPrefs.noiseSuppression(requireContext())
        // The new value is stored before WebRtcFactoryPool is invalidated, so anything read after
        // invalidation sees it.
        noiseSwitch.setOnCheckedChangeListener { _, isChecked ->
            AudioProcessingPrefs.setNoiseSuppression(requireContext(), isChecked)
            WebRtcFactoryPool.invalidate(requireContext())
        }

        val echoSwitch = dialogView.findViewById<SwitchCompat>(R.id.peerInfoEchoSwitch)
        echoSwitch.isChecked = AudioProcessingPrefs.echoCancellation(requireContext())
        echoSwitch.setOnCheckedChangeListener { _, isChecked ->
            AudioProcessingPrefs.setEchoCancellation(requireContext(), isChecked)
            WebRtcFactoryPool.invalidate(requireContext())
        }

        // Text sharing stays disabled until the current setting is loaded; sharing is assumed on if it can't be.
        val textShareSwitch = dialogView.findViewById<SwitchCompat>(R.id.peerInfoTextShareSwitch)
        textShareSwitch.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            // A thrown call, a non-success response or an empty body all become null and fall back
            // to sharing on.
            val current = kotlin.runCatching { api.getTextSharing(peerId) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            val isShared = current?.share ?: true
            if (!isAdded) return@launch
            textShareSwitch.isChecked = isShared
            textShareSwitch.isEnabled = true
            // The listener is attached only after isChecked is set, so setting the loaded value
            // does not send an update.
            textShareSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                viewLifecycleOwner.lifecycleScope.launch {
                    saveTextSharingSetting(buttonView, isChecked)
                }
            }
        }

        dialogView.findViewById<View>(R.id.peerInfoSaveButton).setOnClickListener {
            // Saving runs in the fragment's view scope, so it keeps going after the dialog is
            // dismissed.
            dialog.dismiss()
            ContactGroupPickerDialog.saveGroupSelection(
                requireContext(), groupContainer, viewLifecycleOwner.lifecycleScope,
                api, sessionManager, peerId
            )
        }

        dialogView.findViewById<View>(R.id.peerInfoCloseButton).setOnClickListener { dialog.dismiss() }

        dialogView.findViewById<View>(R.id.peerInfoSelfTranslationButton).setOnClickListener {
            dialog.dismiss()
            // The self translation dialog gets the fragment's permission helper, so microphone
            // access is checked before it records.
            SelfTranslationDialog.show(this@ChatFragment, peerId) { onGranted ->
                voiceInputPermissionHelper.ensurePermission(this@ChatFragment, onGranted)
            }
        }

        dialog.show()
        // Called after show so the dialog window exists when its width is capped.
        dialog.capWidthToAppColumn(requireContext())

        // Refresh the language list, then look up the peer's country and language from the user list.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed refresh is ignored; lookups then use whatever the repository already holds.
            try { LanguageRepository.refresh(api) } catch (_: Throwable) {}
            val resolvedLanguageCode = peerLanguageCode
            var userCountry: String? = null
            var userLanguage: String? = resolvedLanguageCode
            try {
                val response = api.getUsers()
                if (response.isSuccessful) {
                    val users = response.body().orEmpty()
                    val user = users.find { it.id == peerId }
                    if (user != null) {
                        userCountry = user.country_code
                        // Prefers languageCode, then language_code, then the stored
                        // peerLanguageCode; if the peer is missing or the call fails, the stored
                        // code stays.
                        userLanguage = user.languageCode ?: user.language_code ?: peerLanguageCode
                    }
                }
            } catch (_: Exception) {}
            // The labels are only written while the fragment is attached and the dialog is still
            // open.
            if (!isAdded || !dialog.isShowing) return@launch
            // A two-letter code such as "FR" becomes its display name in the device locale; a
            // blank code or blank name shows "Unknown".
            countryView.text = userCountry?.takeIf { it.isNotBlank() }
                ?.let { java.util.Locale("", it).displayCountry }?.takeIf { it.isNotBlank() }
                ?: "Unknown"
            val resolvedLanguage = LanguageRepository.get(userLanguage)
            languageView.text = resolvedLanguage?.name ?: "Unknown"
            // The flag is only made visible and loaded when the resolved language has a non-blank
            // icon URL, which also makes the !! below non-null.
            if (resolvedLanguage?.iconUrl.isNullOrBlank().not()) {
                languageFlag.visibility = View.VISIBLE
                ContactUiUtils.loadCircularImage(
                    viewLifecycleOwner.lifecycleScope,
                    resources,
                    { isAdded },
                    languageFlag,
                    resolvedLanguage!!.iconUrl
                )
            }
        }
    }

    /**
     * Tints the button green, then removes the tint after 1000 ms; the isAdded check skips the
     * reset if the fragment has been detached by then.
     */
    private fun flashSendButton(button: View) {
        val green = ColorStateList.valueOf(Color.parseColor("#4CD964"))
        button.backgroundTintList = green
        button.postDelayed({
            if (isAdded) button.backgroundTintList = null
        }, 1000)
    }

    /**
     * One button both starts and stops dictation: a tap while listening stops it, and otherwise
     * support and the microphone permission are checked before starting.
     */
    private fun onVoiceInputButtonTapped() {
        if (voiceInputRecognizer.isListening) {
            voiceInputRecognizer.stop()
            return
        }
        if (!ChatVoiceInputRecognizer.isSupported(requireContext())) {
            Toast.makeText(requireContext(), "Voice dictation is not available on this device", Toast.LENGTH_SHORT).show()
            return
        }
        voiceInputPermissionHelper.ensurePermission(this) {
            startVoiceInput()
        }
    }

    private fun startVoiceInput() {
        // Snapshot taken before start, so partial results that arrive later build on the text as
        // it was typed.
        voiceInputBaseText = chatInput.text.toString()
        setVoiceInputListeningUi(true)
        voiceInputRecognizer.start(
            onPartial = { text -> applyVoiceInputText(text) },
            onFinal = { text ->
                applyVoiceInputText(text)
                setVoiceInputListeningUi(false)
            },
            onError = {
                setVoiceInputListeningUi(false)
            },
            preferredLanguage = myLanguageCode,
        )
    }

    /**
     * With base "Hi there  " and result "you", the field becomes "Hi there you"; a blank base
     * yields just "you". A later partial result rebuilds the text from the same base.
     */
    private fun applyVoiceInputText(recognized: String) {
        if (!isAdded) return
        val prefix = voiceInputBaseText
        val combined = if (prefix.isBlank()) {
            recognized
        } else {
            prefix.trimEnd() + " " + recognized
        }
        chatInput.setText(combined)
        // Puts the cursor at the end so the user can keep typing after the dictated text.
        chatInput.setSelection(combined.length)
    }

    private fun setVoiceInputListeningUi(listening: Boolean) {
        if (!isAdded) return
        chatVoiceInputButtonView.setColorFilter(
            if (listening) Color.parseColor("#D32F2F") else Color.BLACK
        )
    }

    private fun sendCurrentInput() {
        val text = chatInput.text.toString().trim()
        // Whitespace-only input is dropped without a request.
        if (text.isEmpty()) return

        // Clears the field before the network call, so a second tap while sending finds it empty.
        chatInput.setText("")
        lifecycleScope.launch {
            try {
                api.sendMessage(SendMessageRequest(peerId, text))
                loadMessages()
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Send failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── Photo input ───────────────────────────────────────────────────────
    private fun showPhotoSourceChooser() {
        val options = arrayOf("Take photo", "Choose from gallery")
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle("Send a photo")
            .setItems(options) { _, which ->
                when (which) {
                    // The indexes follow the order of options: 0 is the camera and 1 is the
                    // gallery.
                    0 -> requestCameraPermissionAndLaunch()
                    1 -> pickImageLauncher.launch("image/*")
                }
            }
            .show()
        capWidthToAppColumn(dlg, requireContext())
    }

    private fun requestCameraPermissionAndLaunch() {
        // Skips the permission prompt when CAMERA is already granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        // Puts the file in cacheDir/images with a millisecond timestamp, so each capture gets a
        // new name.
        val outFile = java.io.File(requireContext().cacheDir, "images").apply { mkdirs() }
            .let { File(it, "chat_${System.currentTimeMillis()}.jpg") }
        // The authority must match a FileProvider declared under packageName + ".fileprovider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            outFile,
        )
        pendingCameraPhotoUri = uri
        takePhotoLauncher.launch(uri)
    }

    private fun uploadChatImage(originalUri: Uri) {
        // A call that arrives while an upload is in progress is dropped, not queued.
        if (isUploadingImage) return
        isUploadingImage = true
        chatPhotoButtonView.isEnabled = false
        lifecycleScope.launch {
            try {
                // Read the picked image, then prepare it for upload off the main thread.
                val origBytes = withContext(Dispatchers.IO) {
                    requireContext().contentResolver.openInputStream(originalUri)?.use { it.readBytes() }
                } ?: error("Could not read file")
                val displayBytes = withContext(Dispatchers.Default) {
                    com.dravelix.app.util.ImageProcessor.prepareBytes(origBytes)
                }

                pendingUpload = ChatListItem.PendingUpload(
                    originalUri,
                    displayBytes.size,
                )
                // Renders the placeholder before the size check and the network call, so it is
                // visible while the request runs.
                renderMessages(forceScrollToBottom = true)

                // Server-side upload limit: 8 MB
                if (displayBytes.size > 8 * 1024 * 1024) {
                    Toast.makeText(requireContext(),
                        "Image is too large. Maximum size is 8 MB.",
                        Toast.LENGTH_LONG).show()
                    return@launch
                }
                val imageBody = displayBytes.toRequestBody("image/*".toMediaTypeOrNull())
                // The file part is named "image" with filename chat_image.jpg, whatever the source
                // format.
                val filePart = MultipartBody.Part.createFormData(
                    "image", "chat_image.jpg", imageBody)
                // The receiver id goes as a separate plain-text multipart field.
                val receiverBody = peerId.toRequestBody("text/plain".toMediaTypeOrNull())

                val response = api.sendImageMessage(receiverBody, filePart)
                if (response.isSuccessful) {
                    loadMessages()   // canonical reload
                } else {
                    if (isAdded) Toast.makeText(requireContext(),
                        "Photo send failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(),
                    "Photo send error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure, exception and early return, so the guard, the
                // placeholder and the button state are always restored.
                isUploadingImage = false
                pendingUpload = null
                if (isAdded) {
                    chatPhotoButtonView.isEnabled = true
                    renderMessages(forceScrollToBottom = false)
                }
            }
        }
    }

    /**
     * Uses binary units: 1,572,864 gives "1.5 MB", 2,048 gives "2 KB" and 512 gives "512 B".
     */
    private fun formatFileSize(bytes: Int): String = when {
        bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.getDefault(), bytes / 1_048_576.0)
        bytes >= 1024        -> "%.0f KB".format(Locale.getDefault(), bytes / 1024.0)
        else                 -> "$bytes B"
    }

    /** Decode a content URI into a bitmap sampled to roughly [targetWidthPx] x [targetHeightPx]. */
    fun decodeSampledBitmap(uri: Uri, targetWidthPx: Int, targetHeightPx: Int): Bitmap? {
        val resolver = requireContext().contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills bounds.outWidth and outHeight; no pixels are decoded. If the stream
        // cannot be opened or decoded, the sizes are -1, halving gives 0, and the loop below keeps
        // inSampleSize at 1 for positive targets.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var inSampleSize = 1
        val halfWidth = bounds.outWidth / 2
        val halfHeight = bounds.outHeight / 2
        // The sample size doubles while half the image still covers the target. For a 4000x3000
        // image and a 1000x750 target, the halves are 2000x1500. Sizes 1 and 2 pass the check, but
        // at 4 the halves shrink to 500x375, which fails, so 4 is used and the result is about
        // 1000x750.
        while (halfWidth / inSampleSize >= targetWidthPx && halfHeight / inSampleSize >= targetHeightPx) {
            inSampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return null
        // The sampled bitmap is passed to rotateIfNeeded together with the degrees that
        // exifRotationDegrees reads for the same URI.
        return ImageOrientationUtils.rotateIfNeeded(decoded, ImageOrientationUtils.exifRotationDegrees(requireContext(), uri))
    }

    /**
     * Full-screen image viewer with download. Loads the bitmap on demand from [imageUrl].
     * [extraInfo] is shown as a caption below the image.
     */
    private fun showImageViewer(imageUrl: String, extraInfo: String = "") {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_image_viewer, null)
        val imageView: ImageView = dialogView.findViewById(R.id.imageViewerImage)
        val progressBar: View = dialogView.findViewById(R.id.imageViewerProgress)
        val closeButton: View = dialogView.findViewById(R.id.imageViewerCloseButton)
        val downloadButton: View = dialogView.findViewById(R.id.imageViewerDownloadButton)
        dialogView.findViewById<TextView>(R.id.imageViewerInfo).text = extraInfo

        // The dialog is shown before the image arrives. The progress view stays visible until the
        // coroutine below finishes.
        val dialog = Dialog(requireContext(), R.style.FullScreenDialogStyle)
        dialog.setContentView(dialogView)
        closeButton.setOnClickListener { dialog.dismiss() }

        var loadedBitmap: Bitmap? = null
        // Reads the local loadedBitmap at click time, so a tap before loading finishes only shows
        // a toast.
        downloadButton.setOnClickListener {
            val bitmap = loadedBitmap
            if (bitmap == null) {
                Toast.makeText(requireContext(), "Still loading, try again in a moment", Toast.LENGTH_SHORT).show()
            } else {
                saveImageToGallery(bitmap)
            }
        }

        dialog.show()

        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = ChatImageCache.load(requireContext(), imageUrl)
            // The progress view is hidden whether or not the load succeeded.
            progressBar.visibility = View.GONE
            if (bitmap != null) {
                loadedBitmap = bitmap
                imageView.setImageBitmap(bitmap)
            } else if (isAdded) {
                Toast.makeText(requireContext(), "Could not load image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Writes the bitmap into the device gallery (Pictures/Connector). */
    private fun saveImageToGallery(bitmap: Bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val fileName = "connector_${System.currentTimeMillis()}.jpg"
                val resolver = requireContext().contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Connector")
                    // IS_PENDING set to 1 keeps the entry hidden from other apps until the JPEG is
                    // fully written.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Could not create gallery entry")
                resolver.openOutputStream(uri)?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
                } ?: throw IllegalStateException("Could not open output stream")
                // The values are cleared so that the update below changes only IS_PENDING and does
                // not resend the name or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                Toast.makeText(requireContext(), "Photo saved", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Both failures thrown above, and any resolver error, end up here as a toast with
                // the exception message.
                Toast.makeText(requireContext(), "Could not save photo: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                writeImageToLegacyGallery(bitmap)
            } else {
                // Kept until storagePermissionLauncher reports the result; a newer request
                // replaces any bitmap still waiting.
                pendingSaveBitmap = bitmap
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /** Legacy (pre-Android 10) gallery save via the public Pictures directory. */
    @Suppress("DEPRECATION")
    private fun writeImageToLegacyGallery(bitmap: Bitmap) {
        try {
            val fileName = "connector_${System.currentTimeMillis()}.jpg"
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val targetDir = java.io.File(picturesDir, "Connector")
            // The result of mkdirs is ignored; a directory that already exists is fine.
            targetDir.mkdirs()
            val targetFile = java.io.File(targetDir, fileName)
            java.io.FileOutputStream(targetFile).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            }
            // Asks the media scanner to index the new file so it appears in the gallery; no
            // completion callback is used.
            MediaScannerConnection.scanFile(
                requireContext(),
                arrayOf(targetFile.absolutePath),
                arrayOf("image/jpeg"),
                null
            )
            Toast.makeText(requireContext(), "Photo saved", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Could not save photo: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun loadMessages() {
        lifecycleScope.launch {
            try {
                val response = api.getMessages(peerId, INITIAL_PAGE_SIZE)
                // Returns quietly on an HTTP error, or if the fragment detached while the request
                // was running.
                if (!response.isSuccessful || !isAdded) return@launch
                val page = response.body() ?: return@launch
                // The log lists only the current user's own "message" items, each as the first
                // eight id characters with its delivered and read flags.
                Log.d("ChatFragment", "[checkmarks] loadMessages() fetched ${page.items.size} items for peerId=$peerId: ${page.items.filter { it.type == "message" && it.senderId == currentUserId }.joinToString { "${it.id.take(8)}:delivered=${it.isDelivered},read=${it.isRead}" }}")

                val previousHasMore = hasMoreOlder
                // Capture ids before the merge so we can purge stored rows for anything
                // the merge dropped.
                val idsBefore = loadedMessages.map { it.id }.toSet()
                val appended = mergeRecentPage(page.items)
                if (!initialLoadDone) {
                    // hasMore only ever describes "more history below what's loaded" - capture it
                    // once, on the very first fetch, and never overwrite it from later fetches.
                    hasMoreOlder = page.hasMore
                    initialLoadDone = true
                }
                // Re-renders only when the merge added something or the first fetch changed
                // hasMoreOlder, so an unchanged page causes no redraw.
                if (appended || hasMoreOlder != previousHasMore) renderMessages(true)
                // Persist the fetched page in the background
                if (appended) {
                    // The whole fetched page is persisted, not only the items that were newly
                    // appended.
                    persistMessages(page.items)
                }

                // Remove stored rows for messages that are no longer loaded
                val idsAfter = loadedMessages.map { it.id }.toSet()
                val removedIds = idsBefore - idsAfter
                val userId = currentUserId
                if (removedIds.isNotEmpty() && userId != null) {
                    withContext(Dispatchers.IO) {
                        // Storage errors are swallowed here so that markMessagesRead still runs.
                        runCatching {
                            deleteDroppedMessages(userId, removedIds)
                        }
                    }
                }

                // Mark messages from this peer as read when viewing chat
                api.markMessagesRead(peerId)
            } catch (_: Exception) { }
        }
    }

    /**
     * Saves the given messages for the current user on the IO dispatcher.
     */
    private fun persistMessages(items: List<ChatMessage>) {
        // Capture the user id before launching so the background save uses a stable value.
        val userId = currentUserId ?: return
        // Nothing is launched for an empty list or when no user is known.
        if (items.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                persistMessages(items, userId)
            }
        }
    }

    private fun startRealtimeEvents() {
        val token = sessionManager.getAuthToken()
        if (token.isNullOrBlank()) return
        // Removes any earlier listener first, so calling this twice does not register two
        // listeners and cause double refreshes.
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = ConnectionTransportManager.ControlEventListener { event, data ->
            when (event) {
                "new-message",
                "messages-read",
                "messages-delivered",
                "message-deleted",
                "message-edited" -> {
                    Log.d("ChatFragment", "[checkmarks] received $event for peerId=$peerId, data=$data")
                    // All message-changing events do the same thing: the event data is only
                    // logged, and the data is reloaded through reloadMessagesIfAdded.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { reloadMessagesIfAdded() }
                }
                "presence-updated" -> {
                    // If the data cannot be parsed, the result becomes null instead of throwing.
                    // The event is then ignored, as is presence for any user other than the
                    // current peer.
                    val profile = runCatching { gson.fromJson(data, UserProfile::class.java) }.getOrNull()
                    if (profile == null || profile.id != peerId) return@ControlEventListener
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { applyPeerProfile(profile) }
                }
            }
        }.also { ConnectionTransportManager.addControlListener(it) }
    }

    // Keeps local messages that are not in the fresh page and older than it, then appends the page.
    private fun mergeRecentPage(freshItems: List<ChatMessage>): Boolean {
        val previousMessages = loadedMessages.toList()
        val freshIds = freshItems.map { it.id }.toSet()
        // Timestamps are compared as plain strings, so the ordering only holds if every createdAt
        // uses the same sortable ISO layout.
        val oldestFresh = freshItems.mapNotNull { it.createdAt }.minOrNull()
        // Example: local A 10:00, B 10:05, C 10:10 and fresh B 10:05, C 10:10, D 10:15. Only A is
        // kept, which gives A, B, C, D. A local message missing from the fresh page but newer than
        // its oldest entry is dropped. A null createdAt compares as "" and so always counts as
        // older.
        val olderOnly = if (oldestFresh != null) loadedMessages.filter { it.id !in freshIds && (it.createdAt ?: "") < oldestFresh } else loadedMessages.filter { it.id !in freshIds }
        loadedMessages.clear()
        loadedMessages.addAll(olderOnly)
        loadedMessages.addAll(freshItems)
        // sortBy puts null createdAt values first.
        if (loadedMessages.size > 1) loadedMessages.sortBy { it.createdAt }
        // Returns true only if the content or order actually changed, so callers can skip a
        // redundant re-render.
        return loadedMessages != previousMessages
    }

    private fun loadOlderMessages() {
        // An empty list has no oldest timestamp to use as a cursor, so paging needs at least one
        // loaded message.
        if (isLoadingOlder || !hasMoreOlder || loadedMessages.isEmpty()) return
        isLoadingOlder = true
        lifecycleScope.launch {
            try {
                // The oldest loaded message's createdAt is the cursor, and 15 messages are
                // requested before it.
                val before = loadedMessages.first().createdAt
                val response = api.getMessages(peerId, 15, before)
                if (response.isSuccessful && isAdded) {
                    val page = response.body() ?: return@launch
                    // The page is assumed to be older than everything loaded and already in
                    // ascending order. It is inserted as-is, with no sort or duplicate check.
                    loadedMessages.addAll(0, page.items)
                    hasMoreOlder = page.hasMore
                    renderMessages(forceScrollToBottom = false)
                    persistMessages(page.items)
                }
            } catch (_: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Could not load earlier messages", Toast.LENGTH_SHORT).show()
            } finally { isLoadingOlder = false }
        }
    }

    private fun buildLoadEarlierButton(): View = TextView(requireContext()).apply {
        text = "Load earlier messages"
        gravity = Gravity.CENTER
        setPadding(0, 32, 0, 32)
        setTextColor(Color.parseColor("#2E7D32"))
        setOnClickListener { loadOlderMessages() }
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun scrollToLatest() { if (chatAdapter.itemCount > 0) chatMessageList.scrollToPosition(chatAdapter.itemCount - 1) }

    /**
     * Row order is: optional LoadEarlier, the messages oldest first, then the optional pending
     * upload. An empty result makes the empty-state text visible.
     */
    private fun buildListItems(): List<ChatListItem> = buildList {
        if (hasMoreOlder) add(ChatListItem.LoadEarlier)
        loadedMessages.forEach { add(ChatListItem.Message(it)) }
        pendingUpload?.let { add(it) }
    }

    private fun renderMessages(forceScrollToBottom: Boolean) {
        val items = buildListItems()
        chatEmptyStateView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // The scroll happens in the submitList commit callback, so it runs after the diff has been
        // applied and itemCount is final.
        if (forceScrollToBottom) { chatAdapter.submitList(items) { scrollToLatest() }; return }
        // Keep the visible item in place when older items are prepended.
        val lm = chatMessageList.layoutManager as LinearLayoutManager
        val firstVisible = lm.findFirstVisibleItemPosition()
        // The pixel offset of the top visible row is captured before the submit, so it can be put
        // back at the same place afterwards.
        val offsetTop = if (firstVisible == RecyclerView.NO_POSITION) 0 else (lm.findViewByPosition(firstVisible)?.top ?: 0)
        val previousCount = chatAdapter.itemCount
        chatAdapter.submitList(items) {
            val delta = items.size - previousCount
            // Example: the first visible row is 1 and 15 rows are prepended, so the view moves to
            // row 16 with the same offset. If the LoadEarlier row disappears in the same update,
            // delta is 14. A zero or negative delta leaves the scroll alone.
            if (firstVisible != RecyclerView.NO_POSITION && delta > 0) lm.scrollToPositionWithOffset(firstVisible + delta, offsetTop)
        }
    }

    private fun showMessageActions(anchorView: View, message: ChatMessage) {
        // The three lambdas are passed by position. The first two both report the same delete
        // error text.
        MessageActions.showMenu(
            anchorView,
            { runMessageAction("Could not delete the message") { deleteMessageForMe(message) } },
            { runMessageAction("Could not delete the message") { deleteMessageForAll(message) } },
            {
                MessageActions.showEditDialog(requireContext(), message.messageText ?: "") { newText ->
                    runMessageAction("Could not edit the message") { editChatMessage(message, newText) }
                }
            }
        )
    }

    /**
     * Runs in the view's lifecycle scope, so the request is cancelled when the view is destroyed.
     */
    private fun runMessageAction(errorMessage: String, block: suspend () -> Response<*>) {
        viewLifecycleOwner.lifecycleScope.launch { runMessageAction(block, errorMessage) }
    }

    /**
     * Seconds become minutes and zero-padded seconds, for example 125 becomes "2:05".
     */
    private fun formatCallDuration(durationSeconds: Int): String = "%d:%02d".format(durationSeconds / 60, durationSeconds % 60)

    private fun formatCallDateTime(value: String?): String {
        if (value == null) return ""
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // Only the first 19 characters, up to the seconds, are parsed as UTC. Any fraction or
            // zone suffix is ignored, and any failure returns "".
            val parsed = parser.parse(value.substring(0, minOf(19, value.length))) ?: return ""
            SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }.format(parsed)
        } catch (_: Exception) { "" }
    }

    private fun formatTime(value: String?) : String {
        if (value == null) return ""
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // Unlike formatCallDateTime, a string shorter than 19 characters throws here and is
            // caught, which yields "".
            val parsed = parser.parse(value.substring(0, 19)) ?: return ""
            val todayCal = Calendar.getInstance()
            val msgCal = Calendar.getInstance().apply { time = parsed }
            // The date comparison uses the device's default time zone. A message from today shows
            // only the time, for example "14:05", and older ones also show the date.
            val sameDay = todayCal.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR)
            val pattern = if (sameDay) "HH:mm" else "HH:mm dd.MM.yyyy"
            SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }.format(parsed)
        } catch (_: Exception) { "" }
    }

    private fun buildMetaWithTicks(timeText: String, ticks: String): CharSequence {
        // With no ticks the plain time is returned. Otherwise only the tick characters are
        // enlarged, recoloured and narrowed horizontally.
        if (ticks.isEmpty()) return timeText
        val full = SpannableString(timeText + ticks)
        val start = timeText.length
        val end = full.length
        full.setSpan(RelativeSizeSpan(1.25f), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        full.setSpan(ForegroundColorSpan(Color.parseColor("#1B4D1E")), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        full.setSpan(ScaleXSpan(0.6f), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return full
    }

    /**
     * Row kinds for the chat list, which DiffUtil compares through ChatDiffCallback.
     */
    internal sealed class ChatListItem {
        // Placeholder row for loading earlier messages.
        object LoadEarlier : ChatListItem()
        data class Message(val message: ChatMessage) : ChatListItem()
        data class PendingUpload(val uri: Uri, val sizeBytes: Int) : ChatListItem()
    }

    /**
     * Rows of different kinds are never the same item. LoadEarlier always matches LoadEarlier,
     * messages match by id and pending uploads by uri. Contents are compared with data-class
     * equality.
     */
    private object ChatDiffCallback : DiffUtil.ItemCallback<ChatListItem>() {
        override fun areItemsTheSame(oldItem: ChatListItem, newItem: ChatListItem): Boolean {
            return when {
                oldItem is ChatListItem.LoadEarlier && newItem is ChatListItem.LoadEarlier -> true
                oldItem is ChatListItem.Message && newItem is ChatListItem.Message ->
                    oldItem.message.id == newItem.message.id
                oldItem is ChatListItem.PendingUpload && newItem is ChatListItem.PendingUpload -> oldItem.uri == newItem.uri
                else -> false
            }
        }

        override fun areContentsTheSame(oldItem: ChatListItem, newItem: ChatListItem): Boolean = oldItem == newItem
    }

    /**
     * A thrown call or an unsuccessful response gives an empty list. Then the peer is not found
     * and the dot is left as it was.
     */
    private fun refreshLocationLamp() {
        viewLifecycleOwner.lifecycleScope.launch {
            val users = runCatching { api.getUsers() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body().orEmpty()
            val peer = users.firstOrNull { it.id == peerId } ?: return@launch
            // The request suspends, so the fragment may have been detached by the time it returns.
            if (!isAdded) return@launch
            val dot = view?.findViewById<View>(R.id.chatPeerLocationDot) ?: return@launch
            val color = LocationLamp.color(
                peer.has_location_access,
                peer.location_recorded_at,
            )
            // A null color hides the dot entirely instead of showing a default.
            if (color == null) {
                dot.visibility = View.GONE
            } else {
                dot.background = LocationLamp.dot(color)
                dot.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The refresh is skipped while chatPeerNameView is still null.
        if (chatPeerNameView != null) refreshLocationLamp()
        ChatPresence.openPeerId = peerId
        ChatMessageNotifier.clear(requireContext().applicationContext, peerId)
    }

    override fun onPause() {
        // The mark is cleared only if it still names this peer, so another chat that set it
        // meanwhile keeps its mark.
        if (ChatPresence.openPeerId == peerId) ChatPresence.openPeerId = null
        super.onPause()
    }

    override fun onDestroyView() {
        // A back navigation still posted on the button is removed before the view goes away.
        pendingBackNavigation?.let { runnable ->
            view?.findViewById<View>(R.id.chatBackButton)?.removeCallbacks(runnable)
        }
        pendingBackNavigation = null
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = null
        buttonToneGenerator?.release()
        buttonToneGenerator = null
        // Both lateinit fields must have been set by now, or this throws.
        voiceInputRecognizer.destroy()
        sharedListFlow.destroy()
        super.onDestroyView()
    }

    private fun playCallButtonTapFeedback(button: View) {
        button.playSoundEffect(SoundEffectConstants.CLICK)
        flashButtonColorChange(button)
        playButtonConfirmTone()
    }

    private fun flashButtonColorChange(button: View, durationMs: Long = 1_000L) {
        // mutate keeps the filter off other views that share this drawable's state. Without a
        // background, nothing flashes.
        val background = button.background?.mutate() ?: return
        // A dark grey overlay with alpha 190 of 255, drawn over the background.
        background.setColorFilter(Color.argb(0xBE, 0x14, 0x14, 0x14), PorterDuff.Mode.SRC_ATOP)
        button.postDelayed({ background.clearColorFilter() }, durationMs)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun makeVerticallyDraggable(button: View) {
        // ACTION_DOWN returns false, so taps still reach the click listener. Dragging starts only
        // once the finger has moved past the touch slop.
        val touchSlop = ViewConfiguration.get(button.context).scaledTouchSlop
        var downRawY = 0f
        var startTranslationY = 0f
        var dragging = false
        button.setOnTouchListener { view, event ->
            val parentView = view.parent as? View ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawY = event.rawY
                    startTranslationY = view.translationY
                    dragging = false
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    val delta = event.rawY - downRawY
                    if (!dragging && kotlin.math.abs(delta) > touchSlop) {
                        dragging = true
                        view.isPressed = false
                        // Stops the parent from taking over the gesture mid-drag.
                        view.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    if (dragging) {
                        // The clamp keeps the button inside its parent. For example, with top 100,
                        // button height 200 and parent height 1000, translationY stays within
                        // -100..700.
                        val minY = (-view.top).toFloat()
                        val maxY = (parentView.height - view.height - view.top).toFloat()
                        view.translationY = (startTranslationY + delta).coerceIn(minY, maxY)
                    }
                    dragging
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // An UP that ends a drag is consumed so it does not count as a click.
                    val consumed = dragging
                    dragging = false
                    consumed
                }
                else -> false
            }
        }
    }

    /**
     * For example, a tap at 5000 ms locks taps until 6000 ms. A tap at 5500 returns false, and a
     * tap at 6000 returns true and locks taps until 7000.
     */
    private fun debounceCallButtonTap(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now < callButtonTapLockedUntilMs) return false
        callButtonTapLockedUntilMs = now + 1_000L
        return true
    }

    private fun playButtonConfirmTone() {
        // Failures to create or start the tone are swallowed. The generator is made once at volume
        // 60 and reused until onDestroyView releases it.
        runCatching {
            val generator = buttonToneGenerator
                ?: ToneGenerator(AudioManager.STREAM_MUSIC, 60).also { buttonToneGenerator = it }
            generator.startTone(ToneGenerator.TONE_DTMF_1, 120)
        }
    }

    /**
     * It is an inner class, so bind can call the fragment's format helpers.
     */
    private inner class CallLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout = itemView as LinearLayout
        private val bubble: LinearLayout = itemView.findViewById(R.id.callBubble)
        private val icon: ImageView = itemView.findViewById(R.id.callIcon)
        private val label: TextView = itemView.findViewById(R.id.callLabel)
        private val meta: TextView = itemView.findViewById(R.id.callMeta)

        fun bind(message: ChatMessage) {
            // Any direction other than "outgoing" is treated as incoming.
            val isOutgoing = message.direction == "outgoing"
            bubble.setBackgroundResource(R.drawable.user_item_background)
            bubble.elevation = 6f

            icon.setImageResource(if (isOutgoing) R.drawable.ic_call_made else R.drawable.ic_call_received)
            // Unknown outcomes get grey. "unreachable" has its own label but no tint case, so it
            // is grey too.
            val tint = when (message.outcome) {
                "answered" -> "#2E7D32"
                "no_answer" -> "#F9A825"
                "declined" -> "#C62828"
                "busy" -> "#EF6C00"
                else -> "#757575"
            }
            icon.imageTintList = ColorStateList.valueOf(Color.parseColor(tint))

            label.text = when (message.outcome) {
                "answered" -> "Voice call · ${formatCallDuration(message.durationSeconds)}"
                "no_answer" -> "No answer"
                "declined" -> "Declined"
                "busy" -> "Busy"
                "unreachable" -> "Not reachable"
                else -> "Voice call"
            }
            // Outgoing calls are aligned to the end and incoming calls to the start. Both the row
            // and its meta text are set each bind, because views are recycled.
            if (isOutgoing) {
                container.gravity = Gravity.END
                meta.gravity = Gravity.END
            } else {
                container.gravity = Gravity.START
                meta.gravity = Gravity.START
            }
            meta.text = formatCallDateTime(message.createdAt)
        }
    }

    private inner class ChatMessagesAdapter :
        ListAdapter<ChatListItem, RecyclerView.ViewHolder>(ChatDiffCallback) {

        /**
         * These numbers are the contract with onCreateViewHolder. A Message is classified by its
         * type first, so a "call" message that also has an imageUrl still gets 2. Only other types
         * reach the image check: a "message" with a blank imageUrl gets 0 (text), and one with a
         * URL gets 1.
         */
        override fun getItemViewType(position: Int): Int = when (val item = getItem(position)) {
            is ChatListItem.LoadEarlier    -> 3
            is ChatListItem.PendingUpload  -> 4
            is ChatListItem.Message        -> when {
                item.message.type == "call"        -> 2
                item.message.type == "shared_list" -> 5
                item.message.imageUrl.isNullOrBlank() -> 0
                else -> 1
            }
        }

        /**
         * Type 0 and any unknown value fall through to the text layout. The load-earlier row is a
         * button built in code rather than inflated from a layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                1    -> ImageMessageViewHolder(inflater.inflate(R.layout.chat_image_message_item, parent, false))
                2    -> CallLogViewHolder(inflater.inflate(R.layout.chat_call_item, parent, false))
                3    -> LoadEarlierViewHolder(buildLoadEarlierButton())
                4    -> PendingUploadViewHolder(inflater.inflate(R.layout.chat_image_sending_item, parent, false))
                5    -> SharedListCardViewHolder(inflater.inflate(R.layout.chat_shared_list_item, parent, false))
                else -> TextMessageViewHolder(inflater.inflate(R.layout.chat_message_item, parent, false))
            }
        }

        /**
         * Dispatches first on the item and then on the holder created for it. The PendingUpload
         * cast relies on getItemViewType having returned 4 for the same position. LoadEarlier rows
         * carry no data to bind.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = getItem(position)) {
                is ChatListItem.LoadEarlier -> { /* nothing to bind */ }
                is ChatListItem.PendingUpload -> (holder as PendingUploadViewHolder).bind(item)
                is ChatListItem.Message -> when (holder) {
                    is TextMessageViewHolder       -> holder.bind(item.message)
                    is ImageMessageViewHolder      -> holder.bind(item.message)
                    is CallLogViewHolder           -> holder.bind(item.message)
                    is SharedListCardViewHolder    -> holder.bind(item.message)
                }
            }
        }
    }

    private inner class TextMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val bubble: TextView = itemView.findViewById(R.id.messageBubble)
        private val meta: TextView = itemView.findViewById(R.id.messageMeta)
        private val container: LinearLayout = itemView as LinearLayout

        /**
         * Every visual property is reset on each bind because holders are recycled between rows
         * with different senders and message types.
         */
        fun bind(message: ChatMessage) {
            val isOwnMessage = message.senderId == currentUserId
            bubble.text = message.messageText
            bubble.elevation = 6f

            container.gravity = if (isOwnMessage) Gravity.END else Gravity.START
            meta.gravity = if (isOwnMessage) Gravity.END else Gravity.START

            // A geo_alert keeps its own style whoever sent it, and this takes precedence over the
            // own and peer styling.
            if (message.type == "geo_alert") {
                bubble.setBackgroundResource(R.drawable.bubble_geo_alert)
                bubble.setTextColor(Color.parseColor("#1B5E20"))
            } else if (isOwnMessage) {
                bubble.setBackgroundResource(R.drawable.bubble_own)
                bubble.setTextColor(Color.parseColor("#1B4D1E"))
            } else {
                bubble.setBackgroundResource(R.drawable.bubble_peer_light)
                bubble.setTextColor(Color.BLACK)
            }

            // Read is checked before delivered, so a message that is both shows the double tick.
            // Messages from the peer never show ticks.
            val ticks = if (isOwnMessage) {
                when {
                    message.isRead      -> " ✓✓"
                    message.isDelivered -> " ✓"
                    else                -> ""
                }
            } else ""

            // editedAt only has to be non-null; an edited message then reads "edited · " followed
            // by the formatted time.
            val editPrefix = if (message.editedAt != null) "edited · " else ""
            meta.text = buildMetaWithTicks("$editPrefix${formatTime(message.createdAt)}", ticks)

            // Tapping an own plain message opens its actions
            if (isOwnMessage && message.type == "message") {
                bubble.setOnClickListener { showMessageActions(bubble, message) }
            } else {
                // Setting a listener makes a view clickable, and removing the listener does not
                // undo that. Clickability is therefore cleared explicitly so recycled rows stop
                // reacting to taps.
                bubble.setOnClickListener(null)
                bubble.isClickable = false
            }
        }
    }

    internal inner class ImageMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.messageImage)
        private val meta: TextView = itemView.findViewById(R.id.messageMeta)
        private val container: LinearLayout = itemView as LinearLayout

        fun bind(message: ChatMessage) {
            val isOwnMessage = message.senderId == currentUserId
            val url = message.imageUrl ?: ""

            container.gravity = if (isOwnMessage) Gravity.END else Gravity.START
            meta.gravity = if (isOwnMessage) Gravity.END else Gravity.START

            // Cleared first so that a recycled row does not keep the previous message's picture
            // while the new preview loads.
            imageView.setImageDrawable(null)
            imageView.tag = url
            // A null URL becomes an empty string above, so a missing or blank URL leaves the image
            // empty and starts no load.
            if (url.isNotBlank()) {
                imageView.setOnClickListener {
                    showImageViewer(url, ImageInfoText.build(url, message.createdAt, message.imageSizeBytes))
                }
                // The load runs in the view lifecycle scope, so it is cancelled when the
                // fragment's view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    bindImageMessage(url, this@ImageMessageViewHolder)
                }
            }

            val ticks = if (isOwnMessage) {
                when {
                    message.isRead      -> " ✓✓"
                    message.isDelivered -> " ✓"
                    else                -> ""
                }
            } else ""

            // The size is appended only when imageSizeBytes is present, giving the time followed
            // by " · " and the formatted size.
            val sizeSuffix = message.imageSizeBytes?.let { " · ${formatFileSize(it)}" } ?: ""
            meta.text = buildMetaWithTicks("${formatTime(message.createdAt)}$sizeSuffix", ticks)
        }
    }

    private inner class SharedListCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout = itemView as LinearLayout
        private val iconButton: View        = itemView.findViewById(R.id.sharedListCardIconButton)
        private val title: TextView         = itemView.findViewById(R.id.sharedListCardTitle)
        private val meta: TextView          = itemView.findViewById(R.id.sharedListCardMeta)

        fun bind(message: com.dravelix.app.network.ChatMessage) {
            val isOwn = message.senderId == currentUserId
            container.gravity = if (isOwn) Gravity.END else Gravity.START
            meta.gravity      = if (isOwn) Gravity.END else Gravity.START
            // A message whose sharedList is null shows the fallback title "List".
            title.text        = message.sharedList?.title ?: "List"
            title.background  = null
            title.setTextColor(android.graphics.Color.BLACK)
            meta.text         = formatTime(message.createdAt)
            val listId        = message.sharedListId
            // The id is captured at bind time, and when sharedListId is null the tap does nothing.
            // The icon and the title share this one listener.
            val openDetail    = View.OnClickListener {
                if (listId != null) sharedListFlow.showListDetail(listId)
            }
            iconButton.setOnClickListener(openDetail)
            title.setOnClickListener(openDetail)
        }
    }

    /**
     * Has no bind; the row's behaviour comes entirely from the view that buildLoadEarlierButton
     * returns.
     */
    private class LoadEarlierViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    internal inner class PendingUploadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.sendingImagePreview)
        private val sizeText: TextView = itemView.findViewById(R.id.sendingImageSizeText)

        /**
         * Unlike image messages, a pending upload always starts a preview load, with no check on
         * the uri.
         */
        fun bind(item: ChatListItem.PendingUpload) {
            sizeText.text = formatFileSize(item.sizeBytes)
            imageView.setImageDrawable(null)
            imageView.tag = item.uri
            viewLifecycleOwner.lifecycleScope.launch {
                bindPendingUpload(this@PendingUploadViewHolder, item)
            }
        }
    }

    companion object {
        private const val ARG_PEER_ID = "peer_id"
        private const val ARG_PEER_NAME = "peer_name"
        private const val ARG_PEER_AVATAR_PATH = "peer_avatar_path"
        private const val ARG_PEER_LANGUAGE_CODE = "peer_language_code"
        private const val ARG_PEER_IS_ONLINE = "peer_is_online"
        private const val ARG_PEER_LAST_SEEN_AT = "peer_last_seen_at"
        private const val ARG_PEER_CONNECTION_STATUS = "peer_connection_status"
        private const val UI_PREFS_NAME = "chat_ui_prefs"
        private const val KEY_MAP_BUTTONS_OFFSET_Y = "map_buttons_offset_y"
        private const val MENU_ITEM_LOCATION = 2
        private const val CHAT_THUMBNAIL_MAX_PX = 480
        /**
         * 8 MiB, that is 8,388,608 bytes.
         */
        private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
        private const val PAGE_SIZE = 15
        private const val BACK_BUTTON_HOLD_MS = 800L
        private const val MENU_ITEM_CALL_HISTORY = 1
        /**
         * View type ids must stay distinct, since the adapter chooses a layout per item from them.
         */
        private const val VIEW_TYPE_TEXT = 0
        private const val VIEW_TYPE_IMAGE = 1
        private const val VIEW_TYPE_CALL = 2
        private const val VIEW_TYPE_LOAD_EARLIER = 3
        private const val VIEW_TYPE_PENDING_UPLOAD = 4
        private const val VIEW_TYPE_SHARED_LIST = 5
    

        // Number of messages fetched per request.
        private const val INITIAL_PAGE_SIZE = 15
    

        /**
         * Only peerId and peerName are required; the optional values default to null or false and
         * are stored as given. The keys are plain strings, so whatever reads these arguments must
         * use exactly the same keys.
         */
        fun newInstance(
            peerId: String,
            peerName: String,
            peerAvatarPath: String? = null,
            peerLanguageCode: String? = null,
            peerIsOnline: Boolean = false,
            peerLastSeenAt: String? = null,
            peerConnectionStatus: String? = null
        ): ChatFragment {
            val f = ChatFragment()
            f.arguments = Bundle().apply {
                putString("peer_id", peerId)
                putString("peer_name", peerName)
                putString("peer_avatar_path", peerAvatarPath)
                putString("peer_language_code", peerLanguageCode)
                putBoolean("peer_is_online", peerIsOnline)
                putString("peer_last_seen_at", peerLastSeenAt)
                putString("peer_connection_status", peerConnectionStatus)
            }
            return f
        }
    
    }
}
