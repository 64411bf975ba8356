/*
 * Hosts a one-to-one chat with a single peer, reading that peer's id, name, avatar, language and
 * presence from the fragment arguments in onCreate. Image sources all end in uploadChatImage: a
 * gallery pick, a camera capture, or a capture reached after the camera permission is granted. The
 * camera URI and any bitmap waiting to be saved are parked in fields before a launcher starts,
 * then read back and cleared in its callback. The API client, the message DAO and the adapter are
 * created lazily on first use.
 */
package com.dravelix.app.ui.chat

import android.graphics.Bitmap
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.data.local.ChatMessageDao
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.sharedlist.SharedListFlow
import com.dravelix.app.util.AudioPermissionHelper
import com.google.gson.Gson

class ChatFragment : Fragment(R.layout.fragment_chat) {


    private lateinit var chatPeerNameView: TextView
    private lateinit var chatMessageList: RecyclerView
    private lateinit var chatEmptyStateView: TextView
    private lateinit var chatInput: EditText
    private lateinit var chatPhotoButtonView: View
    private var chatLocationButtonView: View? = null
    private var chatGeoAlertsButtonView: View? = null
    private var chatVoiceInputButtonView: ImageView? = null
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
    private var voiceInputRecognizer: ChatVoiceInputRecognizer? = null
    private var voiceInputPermissionHelper: AudioPermissionHelper? = null
    private var voiceInputBaseText: String = ""
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null

    private var sharedListFlow: SharedListFlow? = null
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
    }
}
