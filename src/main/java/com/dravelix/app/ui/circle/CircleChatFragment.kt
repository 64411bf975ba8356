/*
 * Runs one group chat screen: it reads the circle id and name from its arguments, shows cached
 * messages at once, then replaces them with the server list, and reloads whenever a matching
 * realtime control event arrives. Sending text, dictating into the input, picking or shooting a
 * photo, opening shared-list cards and editing or deleting own messages each start from a view
 * listener in onViewCreated and finish in a coroutine on the view lifecycle scope. MessagesAdapter
 * renders the server messages plus at most one trailing placeholder for an image being uploaded,
 * which uploadCircleImage sets and clears. The avatar opens a settings dialog whose switches save
 * group voice preferences and bind to the voice service, while onResume and onPause publish this
 * circle id in ChatPresence.
 */
package com.dravelix.app.ui.circle

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.data.CircleMessagesLocalStore
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.domain.groupvoice.GroupVoicePrefs
import com.dravelix.app.domain.groupvoice.GroupVoiceSubtitleRecognizer
import com.dravelix.app.network.CircleMember
import com.dravelix.app.network.CircleMessage
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.push.ChatMessageNotifier
import com.dravelix.app.push.ChatPresence
import com.dravelix.app.service.GroupVoiceForegroundService
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.chat.DraggableButtonStack
import com.dravelix.app.ui.common.ChatImageCache
import com.dravelix.app.ui.common.ChatImageCompression
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.ImageInfoText
import com.dravelix.app.ui.common.ImageOrientationUtils
import com.dravelix.app.ui.common.MessageActions
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.ui.sharedlist.SharedListChatContext
import com.dravelix.app.ui.sharedlist.SharedListFlow
import com.dravelix.app.util.AudioPermissionHelper
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class CircleChatFragment : Fragment(R.layout.fragment_circle_chat) {

    /**
     * Lazy, so the client is built on first use. It is internal so other code in the module can
     * call the same instance.
     */
    internal val api by lazy { RetrofitClient.create() }
    private val sessionManager by lazy { SessionManager(requireContext()) }

    /**
     * Empty until onCreate reads the arguments. Every request, cache key and realtime event filter
     * in this class uses it.
     */
    internal var circleId: String = ""
    private var circleName: String = ""
    /**
     * Set in onViewCreated from the session. Holders compare each senderId against it to align own
     * messages, and the local message cache is keyed by it together with circleId.
     */
    private var currentUserId: String? = null

    private lateinit var membersRow: LinearLayout
    private lateinit var mapShareCountBadge: TextView
    private lateinit var voiceParticipantBadge: TextView
    private lateinit var emptyState: TextView
    private lateinit var messageList: RecyclerView
    private lateinit var avatarPlaceholder: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var photoButtonView: View
    private lateinit var voiceInputButtonView: ImageView
    private lateinit var voiceInputRecognizer: ChatVoiceInputRecognizer
    private lateinit var voiceInputPermissionHelper: AudioPermissionHelper
    private lateinit var sharedListFlow: SharedListFlow
    private var myLanguageCode: String? = null
    /**
     * Input text captured when dictation starts. applyVoiceInputText prepends it to each partial
     * or final result, so recognition replaces only its own part.
     */
    private var voiceInputBaseText: String = ""
    /**
     * Created once per fragment instance, so its items outlive a destroyed view and are reused
     * when the view is rebuilt. The cached-message step in onViewCreated skips when the adapter is
     * not empty.
     */
    private val adapter = MessagesAdapter()
    /**
     * TakePicture only reports success or failure, so the target uri is kept here between
     * launchCamera and the result callback.
     */
    private var pendingCameraPhotoUri: Uri? = null
    /**
     * Holds the bitmap while the pre-Q storage permission prompt is open. The result callback
     * takes it and clears it.
     */
    private var pendingSaveBitmap: Bitmap? = null
    /**
     * Guards uploadCircleImage so only one upload runs at a time. It is reset in that method's
     * finally block.
     */
    private var isUploadingImage = false

    /**
     * The single realtime listener registered for this view. It is kept so it can be removed
     * before re-registering and again in onDestroyView.
     */
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null
    internal val gson by lazy { Gson() }
    internal val groupVoiceHttpClient by lazy { OkHttpClient() }

    /**
     * The result launchers are registered as field initializers because registration must happen
     * before the fragment reaches STARTED. Each launch below reuses them.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val bitmap = pendingSaveBitmap
        // Cleared before use so a later prompt result cannot save an old bitmap.
        pendingSaveBitmap = null
        if (granted && bitmap != null) {
            writeImageToLegacyGallery(bitmap)
        } else if (isAdded) {
            Toast.makeText(
                requireContext(),
                "Storage permission is required to save photos",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * GetContent returns null when the user backs out, and in that case nothing is uploaded.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            uploadCircleImage(uri)
        }
    }

    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val photoUri = pendingCameraPhotoUri
        // Cleared before success is checked, so a cancelled capture does not leave a uri behind
        // for the next result.
        pendingCameraPhotoUri = null
        if (success && photoUri != null) {
            uploadCircleImage(photoUri)
        }
    }

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchCamera()
        } else if (isAdded) {
            Toast.makeText(
                requireContext(),
                "Camera permission is required",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments become empty strings rather than null.
        circleId = arguments?.getString(ARG_CIRCLE_ID).orEmpty()
        circleName = arguments?.getString(ARG_CIRCLE_NAME).orEmpty()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hands the saved token to RetrofitClient before any of the requests started later in this
        // method.
        sessionManager.getAuthToken()?.let { RetrofitClient.configure(it) }
        view.findViewById<TextView>(R.id.circleChatScreenName).text = "GROUP: $circleName"
        membersRow = view.findViewById(R.id.circleChatMembersRow)
        mapShareCountBadge = view.findViewById(R.id.circleChatMapShareCountBadge)
        voiceParticipantBadge = view.findViewById(R.id.circleChatVoiceParticipantBadge)
        emptyState = view.findViewById(R.id.circleChatEmptyState)
        avatarPlaceholder = view.findViewById(R.id.circleChatAvatarPlaceholder)
        avatarImage = view.findViewById(R.id.circleChatAvatarImage)
        // Shows the first non-space character of the name in upper case, or the ring symbol when
        // the trimmed name is empty.
        avatarPlaceholder.text = circleName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "◎"
        view.findViewById<View>(R.id.circleChatAvatarFrame).setOnClickListener {
            showGroupVoiceSettingsDialog()
        }
        messageList = view.findViewById(R.id.circleChatMessageList)
        messageList.layoutManager = LinearLayoutManager(requireContext())
        messageList.adapter = adapter
        // Pads the root by the keyboard height so the input stays visible. When the keyboard is
        // open, it scrolls to the last row in a post, which runs after the layout pass.
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.circleChatRoot)) { root, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            root.updatePadding(bottom = imeInsets.bottom)
            if (imeInsets.bottom > 0) {
                messageList.post {
                    if (adapter.itemCount > 0) {
                        messageList.scrollToPosition(adapter.itemCount - 1)
                    }
                }
            }
            // Returning the insets instead of consuming them lets child views still receive them.
            insets
        }
        view.findViewById<ImageButton>(R.id.circleChatBackButton).setOnClickListener {
            UiClick.play(requireContext())
            (requireActivity() as MainActivity).showUsersScreen()
        }
        view.findViewById<ImageButton>(R.id.circleChatVoiceButton).setOnClickListener {
            GroupVoiceDialogFragment.newInstance(circleId, circleName)
                .show(parentFragmentManager, "groupVoice")
        }
        val mapButton = view.findViewById<ImageButton>(R.id.circleChatMapButton)
        mapButton.setOnClickListener {
            (requireActivity() as MainActivity).showCircleMapScreen(
                circleId,
                circleName
            )
        }
        // Attaches DraggableButtonStack to the map button. Its position is kept under
        // KEY_MAP_BUTTON_OFFSET_Y in this screen's private preferences.
        DraggableButtonStack.attach(
            listOf(mapButton),
            requireContext().getSharedPreferences(UI_PREFS_NAME, Context.MODE_PRIVATE),
            KEY_MAP_BUTTON_OFFSET_Y
        )
        photoButtonView = view.findViewById(R.id.circleChatPhotoButton)
        photoButtonView.setOnClickListener { showPhotoSourceChooser() }
        val input = view.findViewById<EditText>(R.id.circleChatScreenInput)
        view.findViewById<ImageButton>(R.id.circleChatScreenSendButton).setOnClickListener {
            // Whitespace-only input is ignored. The trimmed text and the field itself go to
            // sendCircleMessage in a view-scoped coroutine.
            val text = input.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            viewLifecycleOwner.lifecycleScope.launch {
                sendCircleMessage(input, text)
            }
        }
        // Only a denial is reported here. A grant runs the block passed to ensurePermission.
        voiceInputPermissionHelper = AudioPermissionHelper(this) { granted ->
            if (!granted && isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Microphone permission is required to dictate a message",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        voiceInputRecognizer = ChatVoiceInputRecognizer(requireContext())
        voiceInputButtonView = view.findViewById<ImageView>(R.id.circleChatVoiceInputButton)
        // The same button toggles dictation. A tap while listening stops it; otherwise device
        // support and microphone permission are checked before starting.
        voiceInputButtonView.setOnClickListener {
            if (voiceInputRecognizer.isListening) {
                voiceInputRecognizer.stop()
                return@setOnClickListener
            }
            if (!ChatVoiceInputRecognizer.isSupported(requireContext())) {
                Toast.makeText(requireContext(), "Voice dictation is not available on this device", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            voiceInputPermissionHelper.ensurePermission(this) {
                // Snapshot of the typed text before dictation starts. The red tint marks listening
                // and is reset to black on a final result or an error.
                voiceInputBaseText = input.text?.toString().orEmpty()
                voiceInputButtonView.setColorFilter(Color.parseColor("#D32F2F"))
                voiceInputRecognizer.start(
                    onPartial = { partial ->
                        applyVoiceInputText(input, partial)
                    },
                    onFinal = { final ->
                        applyVoiceInputText(input, final)
                        if (isAdded) voiceInputButtonView.setColorFilter(Color.BLACK)
                    },
                    onError = {
                        if (isAdded) voiceInputButtonView.setColorFilter(Color.BLACK)
                    },
                    preferredLanguage = myLanguageCode
                )
            }
        }
        currentUserId = sessionManager.getCurrentUserId()
        // A stored language code is used only if it passes isValidLanguageTag. Otherwise the
        // profile language is resolved through LanguageRepository and saved, so later opens skip
        // the lookup. Until that finishes, dictation starts with a null preferred language.
        myLanguageCode = sessionManager.getMyLanguageCode()?.takeIf { ChatVoiceInputRecognizer.isValidLanguageTag(it) }
        if (myLanguageCode == null) {
            viewLifecycleOwner.lifecycleScope.launch {
                val existing = runCatching { api.getProfile() }.getOrNull()
                    ?.takeIf { it.isSuccessful }?.body()?.languageCode
                val iso = runCatching { LanguageRepository.resolveIso(api, existing) }.getOrNull()
                if (iso != null) {
                    myLanguageCode = iso
                    sessionManager.saveMyLanguageCode(iso)
                }
            }
        }
        // Shared-list cards are posted into this circle. Deleting one triggers reloadMessages so
        // the card leaves the list.
        sharedListFlow = SharedListFlow(
            hostFragment = this,
            api = api,
            chatContext = SharedListChatContext("group", circleId = circleId),
            onCardDeleted = {
                viewLifecycleOwner.lifecycleScope.launch { reloadMessages() }
            }
        )
        view.findViewById<View>(R.id.circleChatCardButton).setOnClickListener {
            sharedListFlow.showTypePicker()
        }
        // Cached messages are shown first for a fast paint, but only if the adapter is still
        // empty. That way a network result that landed first is never overwritten by the older
        // cache.
        viewLifecycleOwner.lifecycleScope.launch {
            val cached = CircleMessagesLocalStore.load(requireContext(), currentUserId, circleId)
            if (isAdded && adapter.itemCount == 0 && cached.isNotEmpty()) {
                emptyState.visibility = View.GONE
                adapter.submit(cached)
                messageList.scrollToPosition(adapter.itemCount - 1)
            }
        }
        // Details, members, voice count and messages each load in their own coroutine, so a slow
        // or failing request does not hold up the others. Realtime events start last.
        loadCircleDetails()
        loadMembers()
        loadGroupVoiceParticipantCount()
        viewLifecycleOwner.lifecycleScope.launch { loadMessages() }
        startRealtimeEvents()
    }

    /**
     * Fetches the whole circle list and picks this id from it. A failed request or a missing
     * circle leaves the letter placeholder in place.
     */
    private fun loadCircleDetails() {
        viewLifecycleOwner.lifecycleScope.launch {
            val response = runCatching { api.getCircles() }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
            val circle = response?.firstOrNull { it.id == circleId }
            if (!isAdded) return@launch
            if (circle != null) showCircleAvatar(circle.avatarUrl)
        }
    }

    /**
     * Swaps the placeholder and the image view. A null or blank url falls back to the placeholder.
     */
    private fun showCircleAvatar(avatarUrl: String?) {
        if (!avatarUrl.isNullOrBlank()) {
            avatarPlaceholder.visibility = View.GONE
            avatarImage.visibility = View.VISIBLE
            ContactUiUtils.loadAvatarInto(
                scope = viewLifecycleOwner.lifecycleScope,
                resources = resources,
                isAdded = { isAdded },
                imageView = avatarImage,
                avatarPath = avatarUrl
            )
        } else {
            avatarPlaceholder.visibility = View.VISIBLE
            avatarImage.visibility = View.GONE
        }
    }

    /**
     * Skips registration when there is no auth token. Any previous listener is removed first, so a
     * second call does not deliver each event twice.
     */
    private fun startRealtimeEvents() {
        if (sessionManager.getAuthToken().isNullOrBlank()) return
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = ConnectionTransportManager.ControlEventListener { eventName, data ->
            if (eventName != "circle-message" && eventName != "circle-message-edited" && eventName != "circle-message-deleted") return@ControlEventListener
            // Only the three message events are handled. The payload is parsed just for its
            // circleId; an unparsable payload or another circle's event is dropped.
            val event = runCatching {
                gson.fromJson(data, CircleMessagePushEvent::class.java)
            }.getOrNull() ?: return@ControlEventListener
            if (event.circleId != circleId) return@ControlEventListener
            // The reload runs on the main dispatcher in the view scope because it touches views.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                reloadAfterRealtimeEvent()
            }
        }
        controlListener?.let { ConnectionTransportManager.addControlListener(it) }
    }

    /**
     * Replaces the whole list with the server copy and writes that copy to the local cache.
     * CancellationException is rethrown so cancelling the scope still stops the caller. Any other
     * failure keeps the rows already shown.
     */
    internal suspend fun loadMessages() {
        try {
            val response = api.getCircleMessages(circleId)
            if (!isAdded || !response.isSuccessful) return
            val messages = response.body().orEmpty()
            // The empty label stays hidden while an upload placeholder is showing.
            emptyState.visibility = if (messages.isEmpty() && adapter.pendingUpload == null) View.VISIBLE else View.GONE
            // The list sticks to the bottom only if it was empty or its last row was visible. With
            // 20 rows and row 19 visible, 19 >= 19, so new messages scroll into view. With row 12
            // as the last visible row, the position is left alone.
            val stickToBottom = adapter.itemCount == 0 ||
                (messageList.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
                    ?.let { it >= adapter.itemCount - 1 } == true
            adapter.submit(messages)
            if (messages.isNotEmpty() && stickToBottom) {
                messageList.scrollToPosition(adapter.itemCount - 1)
            }
            // Saved after rendering, under the current user and circle.
            CircleMessagesLocalStore.save(requireContext(), currentUserId, circleId, messages)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * Only members whose status is accepted are shown and counted, and a failed request counts as
     * no members. It runs from onViewCreated and again on every onResume.
     */
    internal fun loadMembers() {
        viewLifecycleOwner.lifecycleScope.launch {
            val members = runCatching { api.getCircleMembers(circleId) }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?.filter { it.status == "accepted" }
                .orEmpty()
            if (!isAdded) return@launch
            renderMembersRow(members)
            val count = members.size
            if (count > 0) {
                // Counts above 99 show as 99+, so 150 members display 99+. Zero hides the badge.
                mapShareCountBadge.text = if (count > 99) "99+" else count.toString()
                mapShareCountBadge.visibility = View.VISIBLE
            } else {
                mapShareCountBadge.visibility = View.GONE
            }
        }
    }

    /**
     * The roster is fetched on the IO dispatcher only when a non-blank token exists. Unlike the
     * member badge, this badge stays visible and shows 0 when there is no token, no roster or
     * nobody connected.
     */
    private fun loadGroupVoiceParticipantCount() {
        viewLifecycleOwner.lifecycleScope.launch {
            val token = sessionManager.getAuthToken()?.takeIf { it.isNotBlank() }
            val roster = if (token == null) {
                null
            } else {
                withContext(Dispatchers.IO) {
                    loadGroupVoiceRoster(token)
                }
            }
            if (!isAdded) return@launch
            val connected = roster?.members?.count { it.connected } ?: 0
            voiceParticipantBadge.text = if (connected > 99) "99+" else connected.toString()
            voiceParticipantBadge.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the group voice settings dialog: it lists accepted members once they load and wires
     * three switches. Each switch saves its preference, unbinds any connection left from a
     * previous toggle, and binds a new connection to GroupVoiceForegroundService so a running
     * service can apply the change.
     */
    private fun showGroupVoiceSettingsDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_group_voice_settings, null)
        val dialog = Dialog(requireContext()).apply {
            setContentView(dialogView)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        val memberListContainer = dialogView.findViewById<LinearLayout>(R.id.groupVoiceSettingsMemberList)
        viewLifecycleOwner.lifecycleScope.launch {
            val members = runCatching { api.getCircleMembers(circleId) }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?.filter { it.status == "accepted" }
                .orEmpty()
            if (!isAdded) return@launch
            memberListContainer.removeAllViews()
            members.forEach { member ->
                val textView = TextView(requireContext()).apply {
                    // Members without a display name are shown by the first eight characters of
                    // their user id.
                    text = member.displayName ?: member.userId.take(8)
                    textSize = 14f
                    setTextColor(Color.parseColor("#333333"))
                    setPadding(0, (4f * resources.displayMetrics.density).toInt(), 0, (4f * resources.displayMetrics.density).toInt())
                }
                memberListContainer.addView(textView)
            }
        }
        // Binding with flags 0 only reaches a service that is already running.
        val noiseSuppressionConnection = Ref.ObjectRef<ServiceConnection?>()
        // The Ref boxes are shared by the toggle listeners and the dismiss listener, so both see
        // the latest connection that bindService accepted.
        val toggle = dialogView.findViewById<SwitchCompat>(R.id.groupVoiceSettingsNoiseSuppressionSwitch)
        toggle.isChecked = GroupVoicePrefs.isNoiseSuppressionEnabled(requireContext())
        toggle.setOnCheckedChangeListener { _, enabled ->
            GroupVoicePrefs.setNoiseSuppressionEnabled(requireContext(), enabled)
            // unbindService throws for a connection that is not bound, so each unbind is wrapped
            // in runCatching.
            noiseSuppressionConnection.element?.let { previous ->
                runCatching { requireContext().unbindService(previous) }
            }
            val connection = GroupVoiceSettingsConnection(enabled, noiseSuppressionConnection, this)
            val bound = runCatching {
                requireContext().bindService(
                    Intent(requireContext(), GroupVoiceForegroundService::class.java),
                    connection,
                    0
                )
            }.getOrDefault(false)
            // Only a connection that bindService accepted is remembered. A refused bind stores
            // null, so nothing is unbound for it later.
            noiseSuppressionConnection.element = if (bound) connection else null
        }

        val subtitlesToggle = dialogView.findViewById<SwitchCompat>(R.id.groupVoiceSettingsSubtitlesSwitch)
        val subtitlesUnsupported = dialogView.findViewById<TextView>(R.id.groupVoiceSettingsSubtitlesUnsupportedText)
        val subtitlesConnection = Ref.ObjectRef<ServiceConnection?>()
        // When subtitles are unsupported, the switch is unchecked, disabled and given no listener,
        // and the explanatory text is shown.
        if (GroupVoiceSubtitleRecognizer.isSupported(requireContext())) {
            subtitlesToggle.isChecked = GroupVoicePrefs.isSubtitlesEnabled(requireContext())
            subtitlesToggle.setOnCheckedChangeListener { _, enabled ->
                GroupVoicePrefs.setSubtitlesEnabled(requireContext(), enabled)
                subtitlesConnection.element?.let { previous ->
                    runCatching { requireContext().unbindService(previous) }
                }
                val connection = SubtitlesServiceConnection(enabled, subtitlesConnection, this)
                val bound = runCatching {
                    requireContext().bindService(
                        Intent(requireContext(), GroupVoiceForegroundService::class.java),
                        connection,
                        0
                    )
                }.getOrDefault(false)
                subtitlesConnection.element = if (bound) connection else null
            }
        } else {
            subtitlesToggle.isChecked = false
            subtitlesToggle.isEnabled = false
            subtitlesUnsupported.visibility = View.VISIBLE
        }

        val postToChatToggle = dialogView.findViewById<SwitchCompat>(R.id.groupVoiceSettingsSubtitlesPostToChatSwitch)
        postToChatToggle.isChecked = GroupVoicePrefs.isSubtitlesPostToChatEnabled(requireContext())
        val postToChatConnection = Ref.ObjectRef<ServiceConnection?>()
        postToChatToggle.setOnCheckedChangeListener { _, enabled ->
            GroupVoicePrefs.setSubtitlesPostToChatEnabled(requireContext(), enabled)
            postToChatConnection.element?.let { previous ->
                runCatching { requireContext().unbindService(previous) }
            }
            // Unlike the other two connections, this one is not given its Ref box.
            val connection = SubtitlesPostToChatServiceConnection(enabled, this)
            val bound = runCatching {
                requireContext().bindService(
                    Intent(requireContext(), GroupVoiceForegroundService::class.java),
                    connection,
                    0
                )
            }.getOrDefault(false)
            postToChatConnection.element = if (bound) connection else null
        }

        dialogView.findViewById<View>(R.id.groupVoiceSettingsCloseButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            // This unbinds any settings connection still waiting for onServiceConnected
            // when the dialog closes.
            noiseSuppressionConnection.element?.let { connection ->
                runCatching { requireContext().unbindService(connection) }
            }
            subtitlesConnection.element?.let { connection ->
                runCatching { requireContext().unbindService(connection) }
            }
            postToChatConnection.element?.let { connection ->
                runCatching { requireContext().unbindService(connection) }
            }
        }
        dialog.show()
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * Rebuilds the row from scratch on each call, and an empty list shows a single text instead.
     * Each member gets an oval in the colour CircleColors.colorForSender returns for their user
     * id, followed by the name. Message borders and names use the same function, so colours match.
     * At density 2.625 the oval is 26 px wide.
     */
    private fun renderMembersRow(members: List<CircleMember>) {
        if (!isAdded) return
        membersRow.removeAllViews()
        if (members.isEmpty()) {
            membersRow.addView(TextView(requireContext()).apply {
                text = "No members yet"
                textSize = 12f
                setTextColor(Color.parseColor("#555555"))
            })
            return
        }
        val density = resources.displayMetrics.density
        val chipSize = (10 * density).toInt()
        members.forEach { member ->
            membersRow.addView(LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, (14 * density).toInt(), 0)
                addView(View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(chipSize, chipSize).apply {
                        setMargins(0, 0, (5 * density).toInt(), 0)
                    }
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(CircleColors.colorForSender(member.userId))
                    }
                })
                addView(TextView(requireContext()).apply {
                    text = member.displayName ?: member.userId.take(8)
                    textSize = 12f
                    setTextColor(Color.parseColor("#333333"))
                })
            })
        }
    }

    /**
     * The item index picks the source. Index 0 goes through the camera permission check, and index
     * 1 opens the system picker for any image type.
     */
    private fun showPhotoSourceChooser() {
        val options = arrayOf<CharSequence>(
            "Take photo",
            "Choose from gallery"
        )
        val chooser = AlertDialog.Builder(requireContext())
            .setTitle("Send a photo")
            .setItems(options) { _, index ->
                when (index) {
                    0 -> requestCameraPermissionAndLaunch()
                    1 -> pickImageLauncher.launch("image/*")
                }
            }
            .show()
        chooser.capWidthToAppColumn(requireContext())
    }

    private fun requestCameraPermissionAndLaunch() {
        val granted = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Creates a timestamped file under cache/images and exposes it through FileProvider.
     * getUriForFile throws unless a provider is declared with the package name plus .fileprovider
     * as its authority.
     */
    private fun launchCamera() {
        val imagesDir = File(requireContext().cacheDir, "images").apply { mkdirs() }
        val photoFile = File(imagesDir, "circle_chat_${System.currentTimeMillis()}.jpg")
        val photoUri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            photoFile
        )
        pendingCameraPhotoUri = photoUri
        takePhotoLauncher.launch(photoUri)
    }

    /**
     * Describes the single in-flight image shown as the last row. sizeBytes is the compressed size
     * that will be sent.
     */
    internal data class PendingUpload(
        val uri: Uri,
        val sizeBytes: Int
    )

    /**
     * Reads the image on IO, compresses it on Default, shows the placeholder row, then posts it as
     * a multipart part named image. A call made while another upload runs is ignored. Success
     * reloads the list so the server's image message replaces the placeholder, and finally always
     * clears the placeholder and the guard.
     */
    private fun uploadCircleImage(uri: Uri) {
        if (isUploadingImage) return
        isUploadingImage = true
        photoButtonView.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val rawImageBytes = withContext(Dispatchers.IO) {
                    readUploadBytes(uri)
                } ?: throw IllegalStateException("Could not read file")
                val imageBytes = withContext(Dispatchers.Default) {
                    ChatImageCompression.compress(rawImageBytes)
                }
                adapter.pendingUpload = PendingUpload(uri, imageBytes.size)
                emptyState.visibility = View.GONE
                // Posted so the scroll runs after the adapter has added the placeholder row.
                messageList.post { messageList.scrollToPosition(adapter.itemCount - 1) }
                // MAX_IMAGE_BYTES is 8 × 1024 × 1024 and is checked against the compressed bytes,
                // so a large original that compresses under it is still sent. Over the limit the
                // upload stops, and finally removes the placeholder.
                if (imageBytes.size > MAX_IMAGE_BYTES) {
                    Toast.makeText(
                        requireContext(),
                        "Image is too large. Maximum size is 8 MB.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
                val requestBody = imageBytes.toRequestBody("image/*".toMediaTypeOrNull())
                val imagePart = MultipartBody.Part.createFormData(
                    "image",
                    "circle_image.jpg",
                    requestBody
                )
                val response = api.sendCircleImageMessage(
                    circleId,
                    imagePart
                )
                if (!response.isSuccessful) {
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Photo send failed", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                loadMessages()
            } catch (error: Exception) {
                if (isAdded) {
                    Toast.makeText(
                        requireContext(),
                        "Photo send error: ${error.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                isUploadingImage = false
                adapter.pendingUpload = null
                // finally also runs when the scope is cancelled, so the button is touched only
                // while the fragment is added.
                if (isAdded) photoButtonView.isEnabled = true
            }
        }
    }

    /**
     * Reads only the bounds first, then doubles inSampleSize while both half-dimensions divided by
     * it still reach the target. For a 4000 × 3000 image and a 480 × 480 target, the halves are
     * 2000 × 1500. Sizes 1 and 2 pass; at 4 the height gives 375 < 480, so it decodes at 4, about
     * 1000 × 750. The bitmap is then rotated by its EXIF orientation.
     */
    internal fun decodeSampledBitmap(uri: Uri, targetWidthPx: Int, targetHeightPx: Int): Bitmap? {
        val resolver = requireContext().contentResolver
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        val width = options.outWidth / 2
        val height = options.outHeight / 2
        var sampleSize = 1
        while (width / sampleSize >= targetWidthPx && height / sampleSize >= targetHeightPx) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
            ?.let { bitmap ->
                val orientation = ImageOrientationUtils.exifRotationDegrees(requireContext(), uri)
                ImageOrientationUtils.rotateIfNeeded(bitmap, orientation)
            }
    }

    /**
     * Opens a full-screen viewer at once with a spinner and loads the bitmap through
     * ChatImageCache. The download button saves only after a bitmap has arrived, because
     * loadedBitmap stays null until then.
     */
    private fun showImageViewer(url: String, info: String = "") {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_image_viewer, null)
        val imageView = dialogView.findViewById<ImageView>(R.id.imageViewerImage)
        val progress = dialogView.findViewById<View>(R.id.imageViewerProgress)
        val closeButton = dialogView.findViewById<View>(R.id.imageViewerCloseButton)
        val downloadButton = dialogView.findViewById<View>(R.id.imageViewerDownloadButton)
        val infoView = dialogView.findViewById<TextView>(R.id.imageViewerInfo)
        infoView.text = info

        val dialog = Dialog(requireContext(), R.style.FullScreenDialogStyle)
        dialog.setContentView(dialogView)
        closeButton.setOnClickListener { dialog.dismiss() }

        var loadedBitmap: Bitmap? = null
        downloadButton.setOnClickListener {
            val bmp = loadedBitmap
            if (bmp == null) {
                Toast.makeText(requireContext(), "Still loading, try again in a moment", Toast.LENGTH_SHORT).show()
            } else {
                saveImageToGallery(bmp)
            }
        }

        dialog.show()

        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = ChatImageCache.load(requireContext(), url)
            progress.visibility = View.GONE
            if (bitmap != null) {
                loadedBitmap = bitmap
                imageView.setImageBitmap(bitmap)
            } else if (isAdded) {
                Toast.makeText(requireContext(), "Could not load image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On Android Q and later it writes through MediaStore into Pictures/Connector without any
     * permission. IS_PENDING stays 1 while the bytes are written, so other apps do not see a
     * partial file, and is then cleared. Older versions need WRITE_EXTERNAL_STORAGE; without it,
     * the bitmap waits in pendingSaveBitmap while permission is requested.
     */
    private fun saveImageToGallery(bitmap: Bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val fileName = "connector_${System.currentTimeMillis()}.jpg"
                val resolver = requireContext().contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Connector")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Could not create gallery entry")
                // Writes JPEG at quality 95. A null output stream becomes an error toast like any
                // other failure.
                resolver.openOutputStream(uri)?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
                } ?: throw IllegalStateException("Could not open output stream")
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                Toast.makeText(requireContext(), "Photo saved", Toast.LENGTH_SHORT).show()
            } catch (error: Exception) {
                Toast.makeText(
                    requireContext(),
                    "Could not save photo: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            writeImageToLegacyGallery(bitmap)
        } else {
            pendingSaveBitmap = bitmap
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Writes straight into the public Pictures/Connector folder, then asks the media scanner to
     * index the file so it appears in galleries.
     */
    private fun writeImageToLegacyGallery(bitmap: Bitmap) {
        try {
            val fileName = "connector_${System.currentTimeMillis()}.jpg"
            @Suppress("DEPRECATION")
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val targetDir = File(picturesDir, "Connector").apply { mkdirs() }
            val targetFile = File(targetDir, fileName)
            targetFile.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            }
            MediaScannerConnection.scanFile(
                requireContext(),
                arrayOf(targetFile.absolutePath),
                arrayOf("image/jpeg"),
                null
            )
            Toast.makeText(requireContext(), "Photo saved", Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            Toast.makeText(
                requireContext(),
                "Could not save photo: ${error.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Each call rebuilds the whole field from the snapshot, so successive partials replace each
     * other instead of piling up. With base text "See you " and partial "at noon", the field
     * becomes "See you at noon" and the cursor moves to its end. A blank base yields just the
     * recognized text.
     */
    private fun applyVoiceInputText(input: EditText, recognized: String) {
        if (!isAdded) return
        val merged = buildString {
            if (voiceInputBaseText.isNotBlank()) {
                append(voiceInputBaseText.trimEnd())
                append(' ')
            }
            append(recognized)
        }
        input.setText(merged)
        input.setSelection(merged.length)
    }

    /**
     * Only circleId is read from realtime payloads; Gson ignores any other fields.
     */
    private data class CircleMessagePushEvent(
        val circleId: String
    )

    /**
     * Uses binary units: 2,500,000 bytes gives 2.4 MB, 50,000 gives 49 KB, and 500 gives 500 B. It
     * formats with the default locale, so the decimal separator can be a comma.
     */
    private fun formatFileSize(bytes: Int): String = when {
        bytes >= 1_048_576 -> "%.1f MB".format(Locale.getDefault(), bytes / 1_048_576.0)
        bytes >= 1024 -> "%.0f KB".format(Locale.getDefault(), bytes / 1024.0)
        else -> "$bytes B"
    }

    /**
     * Builds a new drawable per bind, with 14 dp corners, the fixed light fill and a 2 dp border
     * in the given colour.
     */
    private fun roundedBubbleDrawable(borderColor: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 14 * resources.displayMetrics.density
            setColor(MESSAGE_BUBBLE_FIELD_COLOR)
            setStroke((2 * resources.displayMetrics.density).toInt(), borderColor)
        }

    /**
     * Marks this circle as open in ChatPresence and clears its notifications through
     * ChatMessageNotifier. It then refreshes the members and the voice count, which may have
     * changed while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        ChatPresence.openCircleId = circleId
        ChatMessageNotifier.clearCircle(requireContext().applicationContext, circleId)
        loadMembers()
        loadGroupVoiceParticipantCount()
    }

    override fun onPause() {
        // Cleared only if it still names this circle, so an id set by another screen in between is
        // not overwritten.
        if (ChatPresence.openCircleId == circleId) {
            ChatPresence.openCircleId = null
        }
        super.onPause()
    }

    /**
     * Removes the realtime listener before the view is destroyed, so no later event launches work
     * against a dead view. It also releases the recognizer and the shared-list flow created in
     * onViewCreated.
     */
    override fun onDestroyView() {
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = null
        voiceInputRecognizer.destroy()
        sharedListFlow.destroy()
        super.onDestroyView()
    }

    /**
     * Builds the line under a message from an edited marker, the local time and an optional
     * suffix, and own messages get only that. Other messages are prefixed with a coloured bullet
     * and the sender name, and a null name shows "?". Span 0 to 2 colours the bullet and its
     * space; for a four-letter name, indices 2 to 6 are coloured and enlarged 1.15 times.
     */
    private fun buildMeta(msg: CircleMessage, isOwn: Boolean, suffix: String = ""): CharSequence {
        val time = (if (msg.editedAt != null) "edited · " else "") +
            msg.createdAt.formatTime() + suffix
        if (isOwn) return time
        val senderName = msg.senderName ?: "?"
        val prefix = "● $senderName · "
        val span = SpannableString(prefix + time)
        val color = CircleColors.colorForSender(msg.senderId)
        span.setSpan(ForegroundColorSpan(color), 0, 2, 0)
        span.setSpan(ForegroundColorSpan(color), 2, 2 + senderName.length, 0)
        span.setSpan(
            RelativeSizeSpan(1.15f),
            2,
            2 + senderName.length,
            0
        )
        return span
    }

    /**
     * Tap menu for an own message. Both deletions and the edit go through runMessageAction with a
     * failure text, and edit first asks for the new text in a dialog.
     */
    private fun showMessageActions(anchor: View, message: CircleMessage) {
        MessageActions.showMenu(
            anchor = anchor,
            onDeleteForMe = {
                runMessageAction("Could not delete the message") { deleteCircleMessageForMe(message) }
            },
            onDeleteForAll = {
                runMessageAction("Could not delete the message") { deleteCircleMessageForAll(message) }
            },
            onEdit = {
                MessageActions.showEditDialog(requireContext(), message.messageText) { newText ->
                    runMessageAction("Could not edit the message") {
                        editCircleMessage(message, newText)
                    }
                }
            }
        )
    }

    /**
     * Launches the suspend overload of runMessageAction in the view scope with the same call and
     * failure text.
     */
    private fun runMessageAction(failureMessage: String, call: suspend () -> Response<*>) {
        viewLifecycleOwner.lifecycleScope.launch { runMessageAction(call, failureMessage) }
    }

    /**
     * Parses the first 19 characters as a UTC timestamp without zone or fractions, then formats it
     * in the device zone. A time on today's local date shows HH:mm, and any other day also adds
     * dd.MM.yyyy. Null, blank or unparsable input gives an empty string.
     */
    private fun String?.formatTime(): String {
        if (isNullOrBlank()) return ""
        val source = runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(take(19))
        }.getOrNull() ?: return ""
        val date = Date(source.time)
        val today = Calendar.getInstance()
        val messageDay = Calendar.getInstance().apply { time = date }
        val pattern = if (today.get(Calendar.YEAR) == messageDay.get(Calendar.YEAR) &&
            today.get(Calendar.DAY_OF_YEAR) == messageDay.get(Calendar.DAY_OF_YEAR)
        ) "HH:mm" else "HH:mm dd.MM.yyyy"
        return SimpleDateFormat(pattern, Locale.US).format(date)
    }

    /**
     * Holds the server messages plus an optional pending upload, which is always the last row.
     * Both submit and the pendingUpload setter refresh everything with notifyDataSetChanged, so no
     * diffing or item animations apply.
     */
    private inner class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<CircleMessage>()
        var pendingUpload: PendingUpload? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        fun submit(messages: List<CircleMessage>) {
            items.clear()
            items.addAll(messages)
            notifyDataSetChanged()
        }

        /**
         * With 5 messages and an upload pending, the count is 6 and position 5 is the placeholder.
         */
        override fun getItemCount(): Int = items.size + (if (pendingUpload != null) 1 else 0)

        /**
         * Order matters: the placeholder position is tested first because items has no entry
         * there. Then the shared-list type wins over an image url, and anything else is text.
         */
        override fun getItemViewType(position: Int): Int =
            when {
                pendingUpload != null && position == items.size -> VIEW_TYPE_PENDING_UPLOAD
                items[position].type == "shared_list" -> VIEW_TYPE_SHARED_LIST
                !items[position].imageUrl.isNullOrBlank() -> VIEW_TYPE_IMAGE
                else -> VIEW_TYPE_TEXT
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                VIEW_TYPE_PENDING_UPLOAD -> PendingUploadHolder(
                    inflater.inflate(R.layout.chat_image_sending_item, parent, false)
                )
                VIEW_TYPE_SHARED_LIST -> SharedListCardHolder(
                    inflater.inflate(R.layout.chat_shared_list_item, parent, false)
                )
                VIEW_TYPE_IMAGE -> ImageMessageHolder(
                    inflater.inflate(R.layout.chat_image_message_item, parent, false)
                )
                else -> MessageHolder(
                    inflater.inflate(R.layout.chat_message_item, parent, false)
                )
            }
        }

        /**
         * Holders are matched by class. A pending holder binds nothing if pendingUpload has become
         * null in the meantime.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is PendingUploadHolder -> pendingUpload?.let { holder.bind(it) }
                is ImageMessageHolder -> holder.bind(items[position])
                is SharedListCardHolder -> holder.bind(items[position])
                is MessageHolder -> holder.bind(items[position])
            }
        }
    }

    private inner class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView as LinearLayout
        private val bubble = itemView.findViewById<TextView>(R.id.messageBubble)
        private val meta = itemView.findViewById<TextView>(R.id.messageMeta)
        /**
         * Own messages sit at the end and others at the start, and every bubble border uses the
         * sender's colour.
         */
        fun bind(msg: CircleMessage) {
            val isOwn = msg.senderId == currentUserId
            container.gravity = if (isOwn) Gravity.END else Gravity.START
            meta.gravity = if (isOwn) Gravity.END else Gravity.START
            val senderColor = CircleColors.colorForSender(msg.senderId)
            bubble.background = roundedBubbleDrawable(senderColor)
            bubble.setTextColor(Color.BLACK)
            bubble.text = msg.messageText
            meta.text = buildMeta(msg, isOwn)
            // Only own messages of type message open the action menu. The else branch clears both
            // the listener and clickability because holders are recycled, and setting a null
            // listener alone leaves the view clickable.
            if (isOwn && msg.type == "message") {
                bubble.setOnClickListener { showMessageActions(bubble, msg) }
            } else {
                bubble.setOnClickListener(null)
                bubble.isClickable = false
            }
        }

    }

    private inner class SharedListCardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView as LinearLayout
        private val iconButton = itemView.findViewById<View>(R.id.sharedListCardIconButton)
        private val title = itemView.findViewById<TextView>(R.id.sharedListCardTitle)
        private val meta = itemView.findViewById<TextView>(R.id.sharedListCardMeta)

        /**
         * The meta line is built with isOwn false, so the sender name appears even on your own
         * cards. The icon and title share one listener that opens the list detail only when
         * sharedListId is present, and a missing title shows "List".
         */
        fun bind(msg: CircleMessage) {
            val isOwn = msg.senderId == currentUserId
            container.gravity = if (isOwn) Gravity.END else Gravity.START
            meta.gravity = if (isOwn) Gravity.END else Gravity.START
            title.text = msg.sharedList?.title ?: "List"
            title.background = null
            title.setTextColor(Color.BLACK)
            meta.text = buildMeta(msg, isOwn = false)
            val listId = msg.sharedListId
            val open = View.OnClickListener {
                if (listId != null) sharedListFlow.showListDetail(listId)
            }
            iconButton.setOnClickListener(open)
            title.setOnClickListener(open)
        }
    }

    internal inner class ImageMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView as LinearLayout
        val imageView: ImageView = itemView.findViewById(R.id.messageImage)
        private val meta = itemView.findViewById<TextView>(R.id.messageMeta)
        /**
         * Clears the previous picture, tags the view with the url and hands this holder to
         * bindImageMessage in a view-scoped coroutine. A blank url gets no loader and no new click
         * listener. The meta line adds the file size when it is known.
         */
        fun bind(msg: CircleMessage) {
            val isOwn = msg.senderId == currentUserId
            val url = msg.imageUrl.orEmpty()
            container.gravity = if (isOwn) Gravity.END else Gravity.START
            meta.gravity = if (isOwn) Gravity.END else Gravity.START
            imageView.setImageDrawable(null)
            imageView.tag = url
            if (url.isNotBlank()) {
                imageView.setOnClickListener {
                    showImageViewer(url, ImageInfoText.build(url, msg.createdAt, msg.imageSizeBytes))
                }
                viewLifecycleOwner.lifecycleScope.launch { bindImageMessage(url, this@ImageMessageHolder) }
            }
            meta.text = buildMeta(msg, isOwn, msg.imageSizeBytes?.let { " · ${formatFileSize(it)}" }.orEmpty())
        }

    }

    internal inner class PendingUploadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.sendingImagePreview)
        private val sizeText = itemView.findViewById<TextView>(R.id.sendingImageSizeText)

        /**
         * Shows the compressed size and tags the preview with the upload's uri. bindPendingUpload
         * runs inside runCatching, so a failed preview does not break the row.
         */
        fun bind(upload: PendingUpload) {
            sizeText.text = formatFileSize(upload.sizeBytes)
            imageView.setImageDrawable(null)
            imageView.tag = upload.uri
            viewLifecycleOwner.lifecycleScope.launch { runCatching { bindPendingUpload(this@PendingUploadHolder, upload) } }
        }

    }

    companion object {
        private const val ARG_CIRCLE_ID = "circleId"
        private const val ARG_CIRCLE_NAME = "circleName"
        private const val CHAT_THUMBNAIL_MAX_PX = 480
        private val MESSAGE_BUBBLE_FIELD_COLOR = Color.parseColor("#C8E6C9")
        private const val MAX_IMAGE_BYTES = 8_388_608
        /**
         * View type ids shared by getItemViewType and onCreateViewHolder; they only need to differ
         * from each other.
         */
        private const val VIEW_TYPE_TEXT = 0
        private const val VIEW_TYPE_IMAGE = 1
        private const val VIEW_TYPE_PENDING_UPLOAD = 2
        private const val VIEW_TYPE_SHARED_LIST = 3
        private const val UI_PREFS_NAME = "circle_chat_ui_prefs"
        private const val KEY_MAP_BUTTON_OFFSET_Y = "map_button_offset_y"

        /**
         * Stores the id and name in the arguments Bundle, which survives fragment recreation, for
         * onCreate to read back.
         */
        fun newInstance(circleId: String, circleName: String) = CircleChatFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CIRCLE_ID, circleId)
                putString(ARG_CIRCLE_NAME, circleName)
            }
        }
    }
}
