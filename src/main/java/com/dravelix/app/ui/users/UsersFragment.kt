/*
 * Drives the home screen: a list of contacts and circles ordered by latest activity, pending
 * incoming invitations above it, group filter chips with a crossfading cover image, and the
 * dialogs for finding friends, inviting phone contacts and removing contacts. On view creation,
 * lists cached on disk are rendered first. The server list then replaces them through loadUsers,
 * which drops stale responses using a generation counter. Every render goes through renderUsers,
 * which filters usersCache, merges it with circlesCache and reuses row views kept in per-key maps.
 * Listeners for groups, presence and realtime control events are registered in onViewCreated and
 * removed in onDestroyView, and async callbacks check isAdded or _binding because they can finish
 * after the view is gone.
 */
package com.dravelix.app.ui.users

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dravelix.app.R
import com.dravelix.app.data.CircleLastOpenedStore
import com.dravelix.app.data.CirclesLocalStore
import com.dravelix.app.data.ContactGroupsRepository
import com.dravelix.app.data.PresenceManager
import com.dravelix.app.data.SessionManager
import com.dravelix.app.data.UsersLocalStore
import com.dravelix.app.databinding.FragmentUsersBinding
import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.network.CallSession
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.Circle
import com.dravelix.app.network.CreateInvitationRequest
import com.dravelix.app.network.FindFriendCandidate
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.UserProfile
import com.dravelix.app.network.PushTokenRequest
import com.dravelix.app.network.SetUserAccessRequest
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.chat.SelfTranslationDialog
import com.dravelix.app.ui.circle.CircleUi
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.LocationLamp
import com.dravelix.app.ui.common.RaisedCardStyle
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.UiExperiments
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.ui.groups.ContactGroupChipAdapter
import com.dravelix.app.ui.groups.ContactGroupEditorDialog
import com.dravelix.app.ui.groups.GroupChipItem
import com.dravelix.app.util.AudioPermissionHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The layout id passed to the constructor is not what builds the view; onCreateView inflates it
 * through the view binding, and all view access goes through that binding.
 */
class UsersFragment : Fragment(R.layout.fragment_users) {

    companion object {
        private const val BRAND_SITE_URL = "https://brand-site.example"
        private const val TAG = "UsersFragment"
        /**
         * Lifetime of a created invitation link, in seconds (432000 s is five days), passed as the
         * first field of CreateInvitationRequest.
         */
        private const val INVITE_LINK_DURATION_SECONDS = 432000
        // Duration of the fade between the two stacked group-cover views.
        private const val COVER_CROSSFADE_DURATION_MS = 875L
    }

    /**
     * Lazy because requireContext() only works once the fragment is attached; the first use is in
     * onViewCreated.
     */
    internal val sessionManager by lazy { SessionManager(requireContext()) }
    /**
     * Created on first use; RetrofitClient.configure(token) is called before requests so the
     * stored auth token applies to them.
     */
    internal val api by lazy { RetrofitClient.create() }
    internal val gson = Gson()

    internal var _binding: FragmentUsersBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws, so
     * delayed callbacks test _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Contact row views in userList keyed by "u:" plus the user id, so a re-render updates and
     * reorders existing rows instead of inflating new ones.
     */
    private val userItemViews = mutableMapOf<String, View>()
    /**
     * Avatar path last loaded into each contact row, keyed by the raw user id; it lets
     * updateUserItemView skip reloading an unchanged avatar.
     */
    private val lastAvatarPathByUserId = mutableMapOf<String, String?>()
    /**
     * Circle card views in the same userList, keyed by "c:" plus the circle id so they never
     * collide with contact keys.
     */
    private val circleItemViews = mutableMapOf<String, View>()
    /**
     * Latest circles list, from disk or server; renderMergedList interleaves it with contacts.
     */
    private var circlesCache: List<Circle> = emptyList()
    /**
     * Pending-invitation row views in pendingUserList, keyed by the raw user id.
     */
    private val pendingItemViews = mutableMapOf<String, View>()

    /** Circles invites / create / manage-members modal — see [CircleUi]. */
    private val circleUi by lazy {
        // The lambda stores CircleUi's callback and opens the image picker;
        // pickCircleAvatarImageLauncher invokes the stored callback once with the chosen Uri and
        // then clears it.
        CircleUi(this, api) { onPicked ->
            pendingCircleAvatarPickCallback = onPicked
            pickCircleAvatarImageLauncher.launch("image/*")
        }
    }

    /**
     * Full, unfiltered user list from the server or disk. renderUsers and applyGroupFilter only
     * narrow what is shown and never write back here, so the Find-friends dialog still sees every
     * entry.
     */
    internal var usersCache: List<UserProfile> = emptyList()
    /**
     * Built as a field so the adapter exists before onViewCreated attaches it to the chip
     * RecyclerView; chip taps go to onGroupChipClicked.
     */
    private val groupChipAdapter = ContactGroupChipAdapter { item ->
        onGroupChipClicked(item)
    }

    /**
     * This callback only reacts to a denial, with a toast shown while the fragment is attached; on
     * a grant, the work continues through the proceed action handed to ensurePermission.
     */
    private val micPermissionHelper = AudioPermissionHelper(this) { granted ->
        if (!granted) {
            if (isAdded) {
                Toast.makeText(requireContext(), "Microphone permission is required for Self translation", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Invitations shown in the Find-friends dialog, in insertion order. The map is cleared each
     * time the dialog opens, and entries are only ever added, so a row stays in place after its
     * invitation is accepted.
     */
    private val friendsDialogInvites = linkedMapOf<String, UserProfile>()
    /**
     * Set once a server user list has been rendered, so a slower disk-cache load cannot overwrite
     * fresher server data.
     */
    private var hasRenderedServerList = false
    /**
     * Same guard for circles, set by refreshCirclesCache.
     */
    private var hasRenderedCircleServerList = false
    /**
     * Elapsed-realtime timestamp of the last loadUsers call; onResume uses it to skip a reload
     * that would duplicate a request made moments earlier.
     */
    private var lastUsersRequestAtMs: Long = 0L
    /**
     * Incremented by every loadUsers call; a response is applied only if its captured generation
     * still equals this value.
     */
    private var usersLoadGeneration = 0
    /**
     * Callback waiting for the circle-avatar picker result; it is set just before the picker
     * launches.
     */
    private var pendingCircleAvatarPickCallback: ((Uri) -> Unit)? = null

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is started. If the picker is cancelled, the uri is null and the callback is
     * dropped without being called.
     */
    private val pickGroupCoverImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            pendingGroupCoverPickCallback?.invoke(it)
        }
        pendingGroupCoverPickCallback = null
    }

    /**
     * Read only inside the launcher lambda, which runs after construction, so declaring it after
     * the launcher is fine.
     */
    private var pendingGroupCoverPickCallback: ((Uri) -> Unit)? = null

    /**
     * Two stacked cover views; on a cover change the new image goes into the
     * back one and the two swap roles — see [updateGroupCover].
     */
    internal var frontCoverView: ImageView? = null
    /**
     * The hidden cover view that the next image loads into; it swaps with frontCoverView after
     * each crossfade.
     */
    internal var backCoverView: ImageView? = null

    /** Last cover URL actually applied to the overlays — guards [updateGroupCover]
     *  against redundant work from the many callers below. */
    private var currentCoverUrl: String? = null

    /**
     * Kept so the exact listener instance can be removed from ConnectionTransportManager, both on
     * re-registration and in onDestroyView.
     */
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null

    /**
     * Same single-shot pattern as the group-cover picker, but for circle avatars requested by
     * CircleUi.
     */
    private val pickCircleAvatarImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { pendingCircleAvatarPickCallback?.invoke(it) }
        pendingCircleAvatarPickCallback = null
    }

    /**
     * The repository can notify after the view is destroyed, so the guard stops rendering into a
     * null binding. Chips and users are both re-rendered because group membership drives the user
     * filter.
     */
    private val groupsChangedListener = ContactGroupsRepository.Listener {
        if (!isAdded || _binding == null) return@Listener
        renderGroupChips()
        renderUsers(usersCache)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentUsersBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Pulls the users panel up over the group cover so that about three
     * contact rows fit in it, capped at 150dp. The row height is measured
     * from the first rendered row, falling back to 84dp.
     */
    private fun setUpListOverlap() {
        // The overlap is stored as a negative offset of the container's top margin from a 16dp
        // base; the listener recomputes it after every layout pass.
        val listContainer = binding.usersListContainer
        val density = resources.displayMetrics.density
        val maxOverlapPx = (150 * density).toInt()

        listContainer.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val containerLp = listContainer.layoutParams as? LinearLayout.LayoutParams ?: return@addOnLayoutChangeListener
            val baseMarginPx = (16 * density).toInt()
            // Turns the current top margin back into an overlap; for example, a 32px base with a
            // topMargin of -120px gives 152px.
            val currentOverlapPx = -(containerLp.topMargin - baseMarginPx)
            // Subtracting the current overlap gives the height the container would have without
            // it, so the target stays stable once applied instead of feeding back into itself.
            val containerHeightPx = bottom - top - currentOverlapPx

            // Either list's first row serves as the height sample; if neither has rows yet, or a
            // row has not been measured, 84dp is used.
            val sampleRow = binding.userList.getChildAt(0) ?: binding.pendingUserList.getChildAt(0)
            val itemHeightPx = sampleRow?.let { if (it.height > 0) it.height else (84 * density).toInt() }
                ?: (84 * density).toInt()
            // Example at density 2 with a container height of 400px and 168px rows: 168*3 + 48 -
            // 400 = 152, within the 0..300px clamp, so topMargin becomes 32 - 152 = -120.
            val targetOverlapPx = (itemHeightPx * 3 + (24 * density).toInt() - containerHeightPx).coerceIn(0, maxOverlapPx)

            // Returning when nothing changes stops the layout → margin change → layout cycle from
            // running forever.
            if (targetOverlapPx == currentOverlapPx) return@addOnLayoutChangeListener

            containerLp.topMargin = baseMarginPx - targetOverlapPx
            // post so we never call requestLayout() from inside an OnLayoutChangeListener callback.
            listContainer.post { listContainer.layoutParams = containerLp }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Loads the click sound before any button can play it.
        UiClick.preload(requireContext())
        super.onViewCreated(view, savedInstanceState)
        // Plain white backdrop.
        view.setBackgroundColor(Color.WHITE)
        setUpListOverlap()
        binding.brandLogo.setOnClickListener {
            UiClick.play(requireContext())
            openBrandSite()
        }
        // Shows "User" when the session has no stored name.
        binding.currentUserText.text = sessionManager.getCurrentUserName() ?: "User"

        // Configures the client before the first requests below, including the ones launched from
        // this method.
        sessionManager.getAuthToken()?.let { RetrofitClient.configure(it) }

        // Field values survive view recreation on the same fragment instance, so the guards are
        // reset to let the new view take the disk cache again.
        hasRenderedServerList = false
        hasRenderedCircleServerList = false
        // Captured once so both cache loads and the group refresh use the account that was active
        // when the view was created.
        val startupUserId = sessionManager.getCurrentUserId()
        viewLifecycleOwner.lifecycleScope.launch {
            val cached = UsersLocalStore.load(requireContext(), startupUserId)
            // The disk cache is used only if it is non-empty and the server list has not already
            // rendered; an empty cache leaves the view as it is.
            if (isAdded && !hasRenderedServerList && cached.isNotEmpty()) {
                usersCache = cached
                renderUsers(usersCache)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val cachedCircles = CirclesLocalStore.load(requireContext(), startupUserId)
            if (isAdded && !hasRenderedCircleServerList && cachedCircles.isNotEmpty()) {
                circlesCache = cachedCircles
                // Circles render inside the contact list, so the whole merged list is rebuilt with
                // the current usersCache.
                renderUsers(usersCache)
            }
        }

        // Starts the server refresh right away; it runs alongside the two cache loads above.
        loadUsers()

        binding.groupFilterRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.groupFilterRecyclerView.adapter = groupChipAdapter

        // New views come with each onCreateView, so the front/back roles start over; clearing
        // currentCoverUrl lets the first renderGroupChips apply the cover to them.
        frontCoverView = binding.groupCoverImageView
        backCoverView = binding.groupCoverImageViewNext
        currentCoverUrl = null

        // Removed again in onDestroyView; without that the repository would keep calling into a
        // destroyed view.
        ContactGroupsRepository.addListener(groupsChangedListener)

        // Render cached groups immediately, then refresh from network in background
        viewLifecycleOwner.lifecycleScope.launch {
            // The cached groups render before refresh is called, so chips and filtering show
            // without waiting for the network.
            ContactGroupsRepository.loadFromCache(requireContext(), startupUserId)
            if (isAdded) {
                renderGroupChips()
                renderUsers(usersCache)
            }
            ContactGroupsRepository.refresh(requireContext(), api, startupUserId)
        }

        // Keeps the server status dot in sync; see connectivityListener.
        PresenceManager.addListener(connectivityListener)
        startRealtimePresenceEvents()
        registerPushToken()
        // Starts the permission chain on every view creation; each step skips itself when its
        // permission or setting is already in place.
        runPermissionsOnboarding()

        viewLifecycleOwner.lifecycleScope.launch {
            // Fire-and-forget refresh of ICE servers in the view scope; nothing here waits on its
            // result.
            IceServerRepository.refresh(api)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            LanguageRepository.refresh(api)
            // Re-render once language metadata is available, and reload the
            // own avatar so its language flag can resolve.
            if (isAdded && _binding != null) {
                // Rows may show language-dependent content, so they are rebuilt once the language
                // data is available.
                renderUsers(usersCache)
                loadCurrentUserAvatar()
            }
        }

        // Exit sends the app to the background.
        binding.exitAppButton.setOnClickListener {
            UiClick.play(requireContext())
            // moveTaskToBack keeps the activity alive in the background instead of finishing it.
            requireActivity().moveTaskToBack(true)
        }

        fitBrandName()

        binding.selfTranslationHomeButton.setOnClickListener {
            UiClick.play(requireContext())
            // The dialog gets a gate that makes sure the microphone permission is in place before
            // its proceed action runs; a denial only produces the toast from micPermissionHelper.
            SelfTranslationDialog.show(this, null) { proceed ->
                micPermissionHelper.ensurePermission(this, proceed)
            }
        }

        // Bottom bar: account settings, find friends, invite screen and dialer.
        binding.currentUserPanel.setOnClickListener {
            UiClick.play(requireContext())
            // Visual press feedback, shown before the account settings screen opens.
            flashCurrentUserPanelDark(binding.currentUserPanel)
            (requireActivity() as MainActivity).showAccountSettingsScreen()
        }
        binding.findFriendsButton.setOnClickListener {
            UiClick.play(requireContext())
            flashDark(binding.findFriendsButton)
            // Opens the same dialog as the empty-state button below.
            showFindFriendsDialog()
        }
        // Same dialog, also offered from the empty state.
        binding.usersEmptyStateFindFriendsButton.setOnClickListener {
            UiClick.play(requireContext())
            showFindFriendsDialog()
        }
        binding.inviteExtButton.setOnClickListener {
            UiClick.play(requireContext())
            flashDark(binding.inviteExtButton)
            (requireActivity() as MainActivity).showAccountSettingsScreen(true)
        }
        binding.phoneCallButton.setOnClickListener {
            UiClick.play(requireContext())
            flashDark(binding.phoneCallButton)
            (requireActivity() as MainActivity).showDialerScreen()
        }
    }

    /**
     * Temporarily tints the button for 700ms as press feedback, then clears the tint so the
     * drawable's own colours return.
     */
    private fun flashDark(button: View) {
        // Tint (not setBackgroundColor) so the flash replaces the button's
        // background tint instead of covering its shape.
        button.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2E4A30"))
        button.postDelayed({
            // Skip if the view was destroyed in the meantime.
            if (_binding != null) {
                button.backgroundTintList = null
            }
        }, 700L)
    }

    /**
     * Same press feedback as flashDark, held for one second on the current-user panel.
     */
    private fun flashCurrentUserPanelDark(panel: View) {
        // Brief dark translucent tint over the self panel as press feedback.
        panel.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#DD1B1B1B"))
        panel.postDelayed({ if (_binding != null) panel.backgroundTintList = null }, 1000L)
    }

    private fun showFindFriendsDialog() {
        // Starts each dialog session with an empty invite map, so putIfAbsent keeps entries stable
        // only while this dialog is open.
        friendsDialogInvites.clear()
        // Inflated with a null parent because AlertDialog provides its own container for the view.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_find_friends, null)
        val input = dialogView.findViewById<EditText>(R.id.findFriendsSearchInput)
        val searchButton = dialogView.findViewById<View>(R.id.findFriendsSearchButton)
        val resultsList = dialogView.findViewById<LinearLayout>(R.id.findFriendsResultsList)
        val emptyText = dialogView.findViewById<TextView>(R.id.findFriendsEmptyText)
        val currentFriendsList = dialogView.findViewById<LinearLayout>(R.id.findFriendsCurrentFriendsList)
        val noFriendsText = dialogView.findViewById<TextView>(R.id.findFriendsNoFriendsText)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        // A transparent window background lets the layout's own shaped background show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.findFriendsCloseButton).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.findFriendsPhoneContactsButton).setOnClickListener {
            requestPhoneContactsAccess()
        }

        // Invitations are rendered from `usersCache` itself (see
        // `renderFriendsAndCirclesInDialog`) rather than fetched separately.
        renderFriendsAndCirclesInDialog(currentFriendsList, noFriendsText)

        val circleInvitesHeading = dialogView.findViewById<TextView>(R.id.findFriendsCircleInvitesHeading)
        val circleInvitesList = dialogView.findViewById<LinearLayout>(R.id.findFriendsCircleInvitesList)
        // After a circle invite is answered, both the dialog's list and the home list are rebuilt,
        // because either one can show that circle.
        circleUi.renderCircleInvites(circleInvitesHeading, circleInvitesList) {
            renderFriendsAndCirclesInDialog(currentFriendsList, noFriendsText)
            renderCirclesOnHome()
        }
        dialogView.findViewById<View>(R.id.findFriendsCreateCircleButton).setOnClickListener {
            // After creation, the same two re-renders run so the new circle appears in both
            // places.
            circleUi.showCreateCircleDialog {
                renderFriendsAndCirclesInDialog(currentFriendsList, noFriendsText)
                renderCirclesOnHome()
            }
        }

        // Blank or whitespace-only queries are ignored; each search runs in the view scope and
        // replaces the results list when it returns.
        fun runSearch() {
            val query = input.text?.toString()?.trim().orEmpty()
            if (query.isEmpty()) return
            viewLifecycleOwner.lifecycleScope.launch {
                searchFriends(query, resultsList, emptyText, currentFriendsList, noFriendsText)
            }
        }

        searchButton.setOnClickListener { runSearch() }
        // Returning true consumes the keyboard's search action; any other action falls through to
        // the default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch()
                true
            } else {
                false
            }
        }

        dialog.show()
        // The width cap is applied after show(), once the dialog window is set up.
        dialog.capWidthToAppColumn(requireContext())
    }

    private fun requestPhoneContactsAccess() {
        // With the permission granted the dialog opens directly; otherwise
        // contactsPermissionLauncher opens it only if the user grants access.
        val granted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            showPhoneContactsDialog()
        } else {
            contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    /**
     * Reads one row per phone number from the contacts provider and keeps one entry per contact.
     * It must run off the main thread; showPhoneContactsDialog calls it on Dispatchers.IO.
     */
    internal fun queryPhoneContacts(): List<PhoneContact> {
        val resolver = requireContext().contentResolver
        val byContactId = mutableMapOf<String, PhoneContact>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // Sorted by display name, so the returned list is already alphabetical; a null cursor
        // yields an empty list, and use{} closes the cursor.
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val contactId = cursor.getString(idIdx) ?: continue
                // A contact with several numbers appears once, keeping the first number the cursor
                // returns for it.
                if (byContactId.containsKey(contactId)) continue
                val name = cursor.getString(nameIdx)?.trim().orEmpty()
                val number = cursor.getString(numberIdx)?.trim().orEmpty()
                // Entries without a display name are skipped; an empty number is kept and shown as
                // blank.
                if (name.isEmpty()) continue
                byContactId[contactId] = PhoneContact(contactId, name, number)
            }
        }
        // LinkedHashMap values keep insertion order, so the name sorting from the query survives.
        return byContactId.values.toList()
    }

    private fun openBrandSite() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(BRAND_SITE_URL))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "No browser available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shrinks the brand name so it fits in the brand block next to the
     * server status dot.
     */
    private fun fitBrandName() {
        val block = binding.brandNameBlock
        val field = binding.brandNameText
        // Posted so the block and the status dot have their laid-out widths before measuring.
        block.post {
            if (_binding == null) return@post
            val density = resources.displayMetrics.density
            val reserved = binding.serverStatusDot.width + 8 * density
            // Room for the name is the block width minus the dot, 8dp of spacing and 12dp of
            // margin. For example, at density 2 with a 200px block and a 20px dot: 200 - 36 - 24 =
            // 140px.
            val maxWidth = block.width - reserved - 12 * density
            val measured = field.paint.measureText(field.text.toString())
            if (maxWidth > 0 && measured > maxWidth) {
                // Scales the text size by the overflow ratio; a 175px measured width against 140px
                // multiplies the size by 0.8, say 40px to 32px. The text is only ever shrunk.
                field.setTextSize(TypedValue.COMPLEX_UNIT_PX, field.textSize * maxWidth / measured)
            }
        }
    }

    // --- Phone contacts unified dialog -------------------------------------

    internal data class PhoneContact(
        val id: String,
        val name: String,
        val number: String
    )

    /**
     * Shows the device's contacts with a live name filter; tapping a contact opens the invite
     * share dialog for it.
     */
    private fun showPhoneContactsDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_phone_contacts, null)
        val list = dialogView.findViewById<LinearLayout>(R.id.phoneContactsList)
        val emptyText = dialogView.findViewById<TextView>(R.id.phoneContactsEmptyText)
        val searchInput = dialogView.findViewById<EditText>(R.id.phoneContactsSearchInput)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.phoneContactsCloseButton).setOnClickListener { dialog.dismiss() }

        /**
         * Row/contact pairs the filter works on; they start empty and are filled once the provider
         * query returns.
         */
        val contactRows = mutableListOf<Pair<View, PhoneContact>>()
        /**
         * Registered before the rows exist so typing during the load is not lost; the filter is
         * applied again after the rows are added.
         */
        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                applySearchFilter(contactRows, emptyText, s?.toString() ?: "")
            }
        })

        viewLifecycleOwner.lifecycleScope.launch {
            // The provider query runs on the IO dispatcher so the UI thread is not blocked.
            val contacts = withContext(Dispatchers.IO) { queryPhoneContacts() }
            if (!isAdded) return@launch
            // This initial visibility is immediately recomputed by the applySearchFilter call
            // below.
            emptyText.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
            contacts.forEach { contact ->
                val item = LayoutInflater.from(requireContext()).inflate(R.layout.phone_contact_item, list, false)
                item.findViewById<TextView>(R.id.contactName).text = contact.name
                item.findViewById<TextView>(R.id.contactNumber).text = contact.number
                // Each row invites that contact; the contact is captured in the listener.
                item.setOnClickListener { showInviteShareDialog(contact) }
                list.addView(item)
                contactRows.add(item to contact)
            }
            // Reapplies whatever was typed while contacts were loading.
            applySearchFilter(contactRows, emptyText, searchInput.text?.toString() ?: "")
        }

        dialog.show()
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * Shows rows whose name contains the query, ignoring case and surrounding spaces; phone
     * numbers are not searched. An empty query shows every row.
     */
    private fun applySearchFilter(rows: List<Pair<View, PhoneContact>>, emptyText: TextView, query: String) {
        val normalized = query.trim().lowercase()
        var visibleCount = 0
        rows.forEach { (view, contact) ->
            val match = normalized.isEmpty() || contact.name.lowercase().contains(normalized)
            view.visibility = if (match) View.VISIBLE else View.GONE
            if (match) visibleCount++
        }
        emptyText.visibility = if (visibleCount == 0) View.VISIBLE else View.GONE
        // The empty text tells apart an empty contact list ("No contacts found") from a query that
        // matched nothing ("No matches").
        emptyText.text = if (rows.isEmpty()) "No contacts found" else "No matches"
    }

    /**
     * Creates a single-use invitation link, loads the SMS invite text for it
     * from the backend, and hands it off to any app via ACTION_SEND.
     */
    private fun showInviteShareDialog(contact: PhoneContact) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_invite_share, null)
        val progress = dialogView.findViewById<View>(R.id.inviteShareProgress)
        val messageInput = dialogView.findViewById<EditText>(R.id.inviteShareMessageInput)
        val sendButton = dialogView.findViewById<Button>(R.id.inviteShareSendButton)
        val statusText = dialogView.findViewById<TextView>(R.id.inviteShareStatusText)

        val myName = sessionManager.getCurrentUserName()
        dialogView.findViewById<TextView>(R.id.inviteShareTitle).text =
            "Invitation from ${myName ?: "you"}"
        dialogView.findViewById<TextView>(R.id.inviteShareSubtitle).text =
            "To: ${contact.name}${if (contact.number.isNotBlank()) " (${contact.number})" else ""}"

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.inviteShareCloseButton).setOnClickListener { dialog.dismiss() }
        // The message field and send button are made visible only after the invite text loads, so
        // this handler acts on server-provided text that the user may have edited.
        sendButton.setOnClickListener {
            val text = messageInput.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                Toast.makeText(requireContext(), "Message can't be empty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A plain-text share intent, so any app that accepts text can send the invitation.
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_SUBJECT, "Invitation from ${myName ?: "Connector"}")
            }
            try {
                startActivity(Intent.createChooser(sendIntent, "Share invitation"))
                // The dialog closes only after the chooser starts; if no app can handle the
                // intent, it stays open with a status message.
                dialog.dismiss()
            } catch (e: ActivityNotFoundException) {
                statusText.text = "No app available to share the invitation"
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The invitation is labelled with the contact's name, or with the number when the
                // name is blank.
                val display = contact.name.ifBlank { contact.number }
                // Fields are positional: duration in seconds, kind "call", a flag set to true, the
                // display label, and the source "social_share".
                val created = api.createInvitation(
                    CreateInvitationRequest(
                        INVITE_LINK_DURATION_SECONDS,
                        "call",
                        true,
                        display,
                        "social_share"
                    )
                )
                if (!isAdded) return@launch
                val createBody = created.body()
                val link = createBody?.link
                // A successful HTTP status without a link is treated as a failure, so the second
                // request never runs with an empty link.
                if (!created.isSuccessful || link.isNullOrBlank()) {
                    progress.visibility = View.GONE
                    statusText.text = "Couldn't create the invitation link (HTTP ${created.code()})"
                    return@launch
                }
                // Asks the backend for the invite text built around the newly created link.
                val sms = api.getSmsInviteMessage(link)
                // The fragment can detach while each request is in flight, so isAdded is checked
                // again before touching views.
                if (!isAdded) return@launch
                progress.visibility = View.GONE
                val smsBody = sms.body()
                if (!sms.isSuccessful || smsBody == null) {
                    statusText.text = "Couldn't load the invite text (HTTP ${sms.code()})"
                    return@launch
                }
                messageInput.setText(smsBody.message)
                messageInput.visibility = View.VISIBLE
                sendButton.visibility = View.VISIBLE
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!isAdded) return@launch
                progress.visibility = View.GONE
                statusText.text = "Couldn't prepare the invitation: ${e.message}"
            }
        }

        dialog.show()
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * Adds one search result with an access switch. Only switching it ON does anything: the access
     * request, then moving the row into the current-friends list.
     */
    internal fun addFindFriendResultRow(
        resultsList: LinearLayout,
        currentFriendsList: LinearLayout,
        noFriendsText: TextView,
        candidate: FindFriendCandidate
    ) {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.find_friend_result_item, resultsList, false)
        view.findViewById<TextView>(R.id.resultName).text = candidate.displayLabel
        val avatar = view.findViewById<ImageView>(R.id.resultAvatar)
        // Search candidates carry their avatar in avatar_url, unlike UserProfile's avatarPath.
        loadAvatarInto(avatar, candidate.avatar_url)
        val accessSwitch = view.findViewById<Switch>(R.id.resultAccessSwitch)
        accessSwitch.isChecked = candidate.my_outgoing_allowed
        accessSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewLifecycleOwner.lifecycleScope.launch {
                    linkFriendResultAccess(candidate, resultsList, view, currentFriendsList, noFriendsText, accessSwitch)
                }
            }
        }
        resultsList.addView(view)
    }

    /**
     * Rebuilds the Find-friends panel: pending invitations, then circles,
     * then everyone I have an outgoing-access setting for. Runs again after
     * access changes so every row reflects the current state.
     */
    private fun renderFriendsAndCirclesInDialog(container: LinearLayout, noFriendsText: TextView) {
        // Everything is rebuilt from scratch on each call, so callbacks can call this again after
        // any change.
        container.removeAllViews()

        // Invitations first (pending incoming), taken from usersCache.
        // `putIfAbsent`: once an entry is here it stays for the lifetime of
        // the dialog, so an accepted invitation keeps its place.
        usersCache.forEach { profile ->
            if (profile.isPendingIncoming) friendsDialogInvites.putIfAbsent(profile.id, profile)
        }
        // Invitation cards are added synchronously, so they always come before the circles and
        // friends appended later by the coroutine.
        friendsDialogInvites.values.forEach { addInvitationCardToDialog(container, noFriendsText, it) }

        viewLifecycleOwner.lifecycleScope.launch {
            // All my circles, including ones I have left.
            val circles = circleUi.fetchCirclesIncludingLeft()
            if (!isAdded) return@launch
            circles.forEach { circle -> addCircleAccessRow(container, noFriendsText, circle) }
            try {
                // Outgoing access entries, including disabled ones, minus the invitations above.
                val response = api.getOutgoingAccessIncludingDisabled()
                // An unsuccessful response is treated as an empty friends list; only thrown errors
                // produce the toast.
                val friends = if (response.isSuccessful) response.body().orEmpty() else emptyList()
                val pendingIds = friendsDialogInvites.keys
                // People already shown as invitation cards are excluded so nobody appears twice.
                friends.filter { it.id !in pendingIds }.forEach { friend ->
                    addCurrentFriendRow(container, noFriendsText, friend)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!isAdded) return@launch
                Toast.makeText(requireContext(), "Could not load friends", Toast.LENGTH_SHORT).show()
            }
            // Computed after every row has been appended; the add helpers already hide it as soon
            // as any row is added.
            noFriendsText.visibility = if (container.childCount == 0) View.VISIBLE else View.GONE
        }
    }

    /** Pending invitation rendered inside the Find-friends panel, styled
     *  like the home-screen pending row; the switch grants or revokes access. */
    private fun addInvitationCardToDialog(container: LinearLayout, noFriendsText: TextView, user: UserProfile) {
        // Any added row means the list is not empty.
        noFriendsText.visibility = View.GONE
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.user_item_pending, container, false)
        applyRowCardOutline(view.findViewById(R.id.userItemPendingRoot))
        view.findViewById<TextView>(R.id.pendingUserName).text = "${user.displayLabel} invite you"
        view.findViewById<TextView>(R.id.pendingUserInviteText).text = "Grant access to ON switch"
        val avatar = view.findViewById<ImageView>(R.id.pendingUserAvatar)
        loadAvatarInto(avatar, user.avatarPath)
        val accessSwitch = view.findViewById<Switch>(R.id.pendingUserAccessSwitch)
        // ON = access granted; the switch starts ON once the invitation is no longer pending.
        accessSwitch.isChecked = !user.isPendingIncoming
        // Reacts to both directions, so the same switch grants or revokes access.
        accessSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewLifecycleOwner.lifecycleScope.launch {
                setInvitationAccess(user, isChecked, accessSwitch)
            }
        }
        container.addView(view)
    }

    /**
     * A circle row in the dialog: the switch accepts or declines membership, and tapping the row
     * opens the member management modal.
     */
    private fun addCircleAccessRow(container: LinearLayout, noFriendsText: TextView, circle: Circle) {
        noFriendsText.visibility = View.GONE
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.find_friend_result_item, container, false)
        view.findViewById<TextView>(R.id.resultName).text = "GROUP: ${circle.name}"
        val avatar = view.findViewById<ImageView>(R.id.resultAvatar)
        loadAvatarInto(avatar, circle.avatarUrl)
        val accessSwitch = view.findViewById<Switch>(R.id.resultAccessSwitch)
        // Only the status "accepted" counts as ON; every other status shows OFF.
        accessSwitch.isChecked = circle.myStatus == "accepted"
        accessSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewLifecycleOwner.lifecycleScope.launch { setCircleAccess(circle, isChecked, accessSwitch) }
        }
        view.setOnClickListener {
            circleUi.openManageModal(circle) {
                // Re-render the whole panel and the home list, in case
                // membership itself changed.
                renderFriendsAndCirclesInDialog(container, noFriendsText)
                renderCirclesOnHome()
            }
        }
        container.addView(view)
    }

    internal fun addCurrentFriendRow(container: LinearLayout, noFriendsText: TextView, friend: FindFriendCandidate, atTop: Boolean = false) {
        noFriendsText.visibility = View.GONE
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.find_friend_result_item, container, false)
        view.findViewById<TextView>(R.id.resultName).text = friend.displayLabel
        val avatar = view.findViewById<ImageView>(R.id.resultAvatar)
        loadAvatarInto(avatar, friend.avatar_url)
        val accessSwitch = view.findViewById<Switch>(R.id.resultAccessSwitch)
        accessSwitch.isChecked = friend.my_outgoing_allowed
        accessSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewLifecycleOwner.lifecycleScope.launch {
                setCurrentFriendAccess(friend, isChecked, accessSwitch)
            }
        }
        if (atTop) container.addView(view, 0) else container.addView(view)
    }

    /**
     * Runs one search and replaces the results list with what it returns; an unsuccessful response
     * shows as no results with the empty text.
     */
    private suspend fun searchFriends(
        query: String,
        resultsList: LinearLayout,
        emptyText: TextView,
        currentFriendsList: LinearLayout,
        noFriendsText: TextView
    ) {
        try {
            val response = api.searchUserByEmail(query)
            // Skips the view updates if the fragment detached during the request.
            if (!isAdded) return
            val candidates = if (response.isSuccessful) response.body().orEmpty() else emptyList()
            resultsList.removeAllViews()
            candidates.forEach { addFindFriendResultRow(resultsList, currentFriendsList, noFriendsText, it) }
            emptyText.visibility = if (candidates.isEmpty()) View.VISIBLE else View.GONE
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (isAdded) {
                Toast.makeText(requireContext(), "Search failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Called when a search result's switch is turned ON; on success the row moves from the search
     * results to the top of the friends list and the home list reloads.
     */
    private suspend fun linkFriendResultAccess(
        candidate: FindFriendCandidate,
        resultsList: LinearLayout,
        row: View,
        currentFriendsList: LinearLayout,
        noFriendsText: TextView,
        accessSwitch: Switch
    ) {
        if (!setOutgoingAccess(candidate.id, true, accessSwitch) || !isAdded) return
        // Move the found person from the search results into the friends list.
        resultsList.removeView(row)
        // The copied candidate carries my_outgoing_allowed = true so the new row's switch starts
        // ON.
        addCurrentFriendRow(currentFriendsList, noFriendsText, candidate.copy(my_outgoing_allowed = true), atTop = true)
        loadUsers()
    }

    /** Sends the access change; the switch is disabled while the request runs. */
    private suspend fun setOutgoingAccess(userId: String, allowed: Boolean, accessSwitch: Switch): Boolean {
        accessSwitch.isEnabled = false
        return try {
            val response = api.setUserAccess(SetUserAccessRequest(userId, allowed))
            if (!response.isSuccessful && isAdded) {
                Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
            }
            response.isSuccessful
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (isAdded) {
                Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
            }
            false
        } finally {
            accessSwitch.isEnabled = true
        }
    }

    private suspend fun setInvitationAccess(user: UserProfile, allowed: Boolean, accessSwitch: Switch) {
        // The home list reloads only after a successful change and while the fragment is attached.
        if (setOutgoingAccess(user.id, allowed, accessSwitch) && isAdded) loadUsers()
    }

    private suspend fun setCurrentFriendAccess(friend: FindFriendCandidate, allowed: Boolean, accessSwitch: Switch) {
        if (setOutgoingAccess(friend.id, allowed, accessSwitch) && isAdded) loadUsers()
    }

    /**
     * Sends "accepted" or "declined" for the circle; on success only the home circles are
     * refreshed, since the dialog row already shows the new switch state.
     */
    private suspend fun setCircleAccess(circle: Circle, accepted: Boolean, accessSwitch: Switch) {
        accessSwitch.isEnabled = false
        try {
            val response = if (accepted) api.acceptCircleInvitation(circle.id) else api.rejectCircleInvitation(circle.id)
            if (!isAdded) return
            if (response.isSuccessful) {
                renderCirclesOnHome()
            } else {
                Toast.makeText(requireContext(), "Could not update group", Toast.LENGTH_SHORT).show()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (isAdded) {
                Toast.makeText(requireContext(), "Could not update group", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // Re-enabled in finally so the switch never stays locked after an error or
            // cancellation.
            accessSwitch.isEnabled = true
        }
    }

    /**
     * Rebuilds the circle invitations on home and reloads the circles list; answering an invite
     * there triggers the same refresh.
     */
    internal fun renderCirclesOnHome() {
        if (_binding == null) return
        // After an invite is answered, the circle list is refreshed so an accepted circle shows
        // up.
        circleUi.renderInvites(binding.usersCircleInvitesList) { refreshCirclesCache() }
        refreshCirclesCache()
    }

    /**
     * Fetches circles and re-renders the merged list, then writes them to disk for the next
     * startup.
     */
    private fun refreshCirclesCache() {
        viewLifecycleOwner.lifecycleScope.launch {
            circlesCache = circleUi.fetchCircles()
            // Set before the isAdded check so a later disk-cache load cannot overwrite this server
            // result.
            hasRenderedCircleServerList = true
            if (!isAdded) return@launch
            renderUsers(usersCache)
            CirclesLocalStore.save(requireContext(), sessionManager.getCurrentUserId(), circlesCache)
        }
    }

    private fun loadAvatarInto(imageView: ImageView, avatarPath: String?) {
        // Delegates to the shared helper with the view scope and an isAdded check, so avatar loads
        // are tied to this view's lifecycle.
        ContactUiUtils.loadAvatarInto(viewLifecycleOwner.lifecycleScope, resources, { isAdded }, imageView, avatarPath)
    }

    /**
     * Reloads the user list from the server and re-renders it; circles are refreshed at the same
     * time. It is safe to call often, because stale responses are discarded.
     */
    internal fun loadUsers() {
        // Refresh circles alongside the users request.
        renderCirclesOnHome()

        // Only show the loading indicator if the request takes longer than a second.
        val progressJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(1000L)
            if (isAdded && _binding != null) {
                binding.usersLoadingIndicator.visibility = View.VISIBLE
            }
        }
        val requestUserId = sessionManager.getCurrentUserId()
        // Example: call A takes generation 1 and call B takes 2; if A answers after B started, 1
        // != 2 and A's response is dropped.
        val loadGeneration = ++usersLoadGeneration
        lastUsersRequestAtMs = SystemClock.elapsedRealtime()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Without a stored token, the request is never made; the exception lands in the
                // generic catch and shows as an error toast.
                val token = sessionManager.getAuthToken() ?: throw IllegalStateException("No auth token")
                RetrofitClient.configure(token)
                val response = api.getUsers()
                // Drop responses for a different account or superseded by a newer request.
                if (requestUserId != sessionManager.getCurrentUserId() || loadGeneration != usersLoadGeneration) {
                    return@launch
                }
                if (response.isSuccessful) {
                    usersCache = response.body().orEmpty()
                    hasRenderedServerList = true
                    renderUsers(usersCache)
                    // Saved after rendering so the next startup can show this list from disk.
                    UsersLocalStore.save(requireContext(), requestUserId, usersCache)
                } else {
                    Toast.makeText(requireContext(), "Could not load users", Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Load users error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Cancelling the delayed job and hiding the indicator here covers success, failure
                // and cancellation alike.
                progressJob.cancel()
                if (isAdded && _binding != null) {
                    binding.usersLoadingIndicator.visibility = View.GONE
                }
            }
        }
    }

    internal fun renderUsers(users: List<UserProfile>) {
        // Home shows only confirmed contacts (mutual) plus people who
        // invited me but I haven't decided about yet.
        // Everything else lives only in the Find-friends dialog — usersCache is untouched.
        val visible = users.filter { it.accessStatus == "mutual" || it.isPendingIncoming }
        val (purePending, contacts) = visible.partition { it.isPendingIncoming }
        renderPendingUsers(purePending)
        // Contacts and circles are one list, newest activity on top.
        renderMergedList(applyGroupFilter(contacts), circlesCache)
        if (_binding != null) {
            binding.usersEmptyState.visibility =
                if (visible.isEmpty() && circlesCache.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Turns a timestamp into epoch milliseconds by keeping the first 19 characters (date and time
     * to seconds), so fractions and zone suffixes are dropped, and reading them as UTC. Null,
     * blank or unparseable input gives 0, which sorts last.
     */
    private fun activityMillisFor(iso: String?): Long {
        if (iso.isNullOrBlank()) return 0L
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(iso.take(19))?.time
        }.getOrNull() ?: 0L
    }

    private fun applyGroupFilter(users: List<UserProfile>): List<UserProfile> {
        val selected = ContactGroupsRepository.selectedGroupId()
        // "__all__" is the sentinel for no filter.
        if (selected == "__all__") return users
        val membership = ContactGroupsRepository.membershipSnapshot()
        // Keeps users whose membership set contains the selected group; users with no membership
        // entry are dropped.
        return users.filter { user -> membership[user.id]?.contains(selected) == true }
    }

    private fun renderGroupChips() {
        if (_binding == null) return
        val groups = ContactGroupsRepository.groupsSnapshot()
        val selectedId = ContactGroupsRepository.selectedGroupId()
        groupChipAdapter.submit(groups, selectedId)
        // The "__all__" selection or a group without a cover gives null, which clears the cover.
        val coverUrl = if (selectedId == "__all__") null
        else groups.find { it.id == selectedId }?.coverUrl
        updateGroupCover(coverUrl)
    }

    /**
     * Applies [url] as the cover, but only if it differs from what is
     * already showing, so repeated calls don't restart the crossfade.
     */
    private fun updateGroupCover(url: String?) {
        if (url == currentCoverUrl) return
        currentCoverUrl = url
        // The URL is recorded even when the views are missing, so the same URL is not retried
        // without a change.
        val front = frontCoverView ?: return
        val back = backCoverView ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            crossfadeGroupCover(url, incoming = back, current = front)
        }
    }

    /** Loads [url] into the back view, fades it in over the current one and swaps their roles. */
    private fun crossfadeGroupCover(url: String?, incoming: ImageView, current: ImageView) {
        if (!isAdded || _binding == null) return
        // Cancelling both running animations stops any half-finished fade, so a quick second
        // change starts from known alpha values.
        incoming.animate().cancel()
        current.animate().cancel()
        incoming.alpha = 0f
        // A null or blank URL fades in an empty view, which clears the cover.
        if (url.isNullOrBlank()) {
            incoming.setImageDrawable(null)
        } else {
            ContactUiUtils.loadCircularImage(viewLifecycleOwner.lifecycleScope, resources, { isAdded }, incoming, url)
        }
        // Brought to the front so the incoming image draws above the outgoing one during the fade.
        incoming.bringToFront()
        incoming.animate().alpha(1f).setDuration(COVER_CROSSFADE_DURATION_MS).start()
        current.animate().alpha(0f).setDuration(COVER_CROSSFADE_DURATION_MS)
            .withEndAction { current.setImageDrawable(null) }
            .start()
        // Swapping roles makes the next change load into the view that is now faded out. Example:
        // A front, B back; after a change B is front and A is back.
        frontCoverView = incoming
        backCoverView = current
    }

    private fun onGroupChipClicked(item: GroupChipItem) {
        when (item) {
            // Opens the group editor to create a group (the null argument). Cover picking goes
            // through pickGroupCoverImageLauncher, and the chips re-render when the editor reports
            // a change.
            GroupChipItem.AddNew -> {
                ContactGroupEditorDialog.show(
                    requireContext(),
                    viewLifecycleOwner.lifecycleScope,
                    api,
                    sessionManager,
                    null,
                    { cb ->
                        pendingGroupCoverPickCallback = cb
                        pickGroupCoverImageLauncher.launch("image/*")
                    },
                    { renderGroupChips() }
                )
            }
            GroupChipItem.All -> selectGroup("__all__")
            is GroupChipItem.Group -> selectGroup(item.group.id)
        }
    }

    /**
     * Persists the selection for the current account before re-rendering, so the chips, cover and
     * filtered list all read the new value.
     */
    private fun selectGroup(groupId: String) {
        val userId = sessionManager.getCurrentUserId()
        viewLifecycleOwner.lifecycleScope.launch {
            ContactGroupsRepository.setSelectedGroupId(requireContext(), userId, groupId)
            renderGroupChips()
            renderUsers(usersCache)
        }
    }

    /** One row of the merged home list: either a contact or a circle. */
    private data class MergedRow(
        val key: String,
        val user: UserProfile? = null,
        val circle: Circle? = null,
        val activityAtMs: Long
    )

    /**
     * Builds one list of contacts and circles sorted by activity, newest first, then makes the
     * userList children match it by reusing, inserting and moving views and removing those no
     * longer listed.
     */
    private fun renderMergedList(users: List<UserProfile>, circles: List<Circle>) {
        val merged = (users.map { u ->
            MergedRow("u:${u.id}", user = u, activityAtMs = activityMillisFor(u.last_activity_at))
        } + circles.map { ccl ->
            val activity = max(
                activityMillisFor(ccl.lastMessageAt),
                // Opening a circle counts as activity, so it moves up
                // like a contact you just chatted with.
                CircleLastOpenedStore.getLastOpenedMillis(requireContext(), ccl.id)
            )
            MergedRow("c:${ccl.id}", circle = ccl, activityAtMs = activity)
        }).sortedByDescending { it.activityAtMs }

        val seenKeys = mutableSetOf<String>()
        merged.forEachIndexed { index, row ->
            seenKeys.add(row.key)
            val view = if (row.user != null) {
                val key = row.key
                // A new row is inflated once, appended and remembered under its key; later renders
                // only rebind it through updateUserItemView.
                userItemViews.getOrPut(key) {
                    LayoutInflater.from(requireContext()).inflate(R.layout.user_item, binding.userList, false).also { item ->
                        applyRowCardOutline(item.findViewById(R.id.userItemRoot))
                        binding.userList.addView(item)
                        userItemViews[key] = item
                    }
                }.also { updateUserItemView(it, row.user) }
            } else {
                val circle = row.circle!!
                // An existing circle card is rebound with the new data; otherwise a card is built,
                // appended and remembered.
                circleItemViews[row.key]?.also { circleUi.rebindHomeCircleCard(it, circle) }
                    ?: circleUi.buildHomeCircleCard(binding.userList, circle).also {
                        binding.userList.addView(it)
                        circleItemViews[row.key] = it
                    }
            }
            // Views are moved only when they sit at the wrong index. Example: a new row appended
            // at the end but sorted to index 0 is removed and re-inserted at 0, and rows already
            // in place are left alone.
            if (binding.userList.indexOfChild(view) != index) {
                binding.userList.removeView(view)
                binding.userList.addView(view, index)
            }
        }

        /**
         * Keys not seen in this render belong to contacts no longer shown, for instance ones
         * filtered out by a group.
         */
        val staleUserKeys = userItemViews.keys - seenKeys
        staleUserKeys.forEach { key ->
            userItemViews[key]?.let { binding.userList.removeView(it) }
            userItemViews.remove(key)
            // Dropping the avatar record makes a returning row reload its avatar into the freshly
            // inflated view.
            lastAvatarPathByUserId.remove(key.removePrefix("u:"))
        }
        val staleCircleKeys = circleItemViews.keys - seenKeys
        staleCircleKeys.forEach { key ->
            circleItemViews[key]?.let { binding.userList.removeView(it) }
            circleItemViews.remove(key)
        }
    }

    /**
     * Same reuse, reorder and removal pattern as renderMergedList, for the pending-invitation
     * section, keyed by raw user id.
     */
    private fun renderPendingUsers(users: List<UserProfile>) {
        val seenIds = mutableSetOf<String>()
        users.forEachIndexed { index, user ->
            seenIds.add(user.id)
            val id = user.id
            val view = pendingItemViews.getOrPut(id) {
                // Pending invitation row, outlined like the contact rows (see applyRowCardOutline).
                LayoutInflater.from(requireContext()).inflate(R.layout.user_item_pending, binding.pendingUserList, false).also { item ->
                    applyRowCardOutline(item.findViewById(R.id.userItemPendingRoot))
                    binding.pendingUserList.addView(item)
                    pendingItemViews[id] = item
                }
            }
            updatePendingItemView(view, user)
            if (binding.pendingUserList.indexOfChild(view) != index) {
                binding.pendingUserList.removeView(view)
                binding.pendingUserList.addView(view, index)
            }
        }
        val staleIds = pendingItemViews.keys - seenIds
        staleIds.forEach { id ->
            pendingItemViews[id]?.let { binding.pendingUserList.removeView(it) }
            pendingItemViews.remove(id)
        }
    }

    /**
     * Rebinds a pending row. The access switch is reset to OFF on every render, and only turning
     * it ON sends a grant.
     */
    private fun updatePendingItemView(item: View, user: UserProfile) {
        item.findViewById<TextView>(R.id.pendingUserName).text = "${user.displayLabel} invite you"
        item.findViewById<TextView>(R.id.pendingUserInviteText).text = "Grant access to ON switch"
        val avatarView = item.findViewById<ImageView>(R.id.pendingUserAvatar)
        loadAvatarInto(avatarView, user.avatarPath)

        val accessSwitch = item.findViewById<Switch>(R.id.pendingUserAccessSwitch)
        // The old listener is detached first, so resetting isChecked cannot fire a grant for a
        // reused row.
        accessSwitch.setOnCheckedChangeListener(null)
        // Starts OFF; switching it ON grants access.
        accessSwitch.isChecked = false
        accessSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewLifecycleOwner.lifecycleScope.launch {
                    setPendingAccess(user, accessSwitch)
                }
            }
        }
    }

    /**
     * Grants outgoing access to the inviter and reloads on success, which moves the person out of
     * the pending section.
     */
    private suspend fun setPendingAccess(user: UserProfile, accessSwitch: Switch) {
        if (setOutgoingAccess(user.id, true, accessSwitch) && isAdded) loadUsers()
    }

    private fun groupBadgeIconRes(presetKey: String?): Int {
        // A null or unknown preset key falls back to the custom icon.
        return when (presetKey) {
            "family" -> R.drawable.ic_group_family
            "business" -> R.drawable.ic_group_business
            "friends" -> R.drawable.ic_group_friends
            "work" -> R.drawable.ic_group_work
            "leisure" -> R.drawable.ic_group_leisure
            "sport" -> R.drawable.ic_group_sport
            else -> R.drawable.ic_group_custom
        }
    }

    /** Rounded outline for a row card, so its elevation shadow follows the card shape. */
    private fun applyRowCardOutline(view: View) {
        val density = resources.displayMetrics.density
        // Example at density 2 on a 400x200px row: a 28px inset gives the rect (28, 28, 372, 172)
        // with a 62px corner radius.
        view.outlineProvider = RowCardOutlineProvider(radiusPx = 31f * density, insetPx = 14f * density)
    }

    private class RowCardOutlineProvider(
        private val radiusPx: Float,
        private val insetPx: Float
    ) : ViewOutlineProvider() {
        /**
         * Recomputed from the view's current size, so the outline tracks the row when it resizes.
         */
        override fun getOutline(view: View, outline: Outline) {
            val inset = insetPx.toInt()
            outline.setRoundRect(inset, inset, view.width - inset, view.height - inset, radiusPx)
        }
    }

    /**
     * Styles a contact row in one of two looks chosen by groupRaised. Each branch sets every
     * property the other one changes, so a reused row switches cleanly between them.
     */
    private fun applyContactCardStyle(item: View, statusColor: Int, groupRaised: Boolean) {
        val density = resources.displayMetrics.density
        // Two looks selected by the groupRowRaised experiment: a raised card
        // with a glow shadow and recessed avatar/status dots, or the flat
        // convex list row.
        val rowRoot = item.findViewById<View>(R.id.userItemRoot) ?: item
        val avatar = item.findViewById<ImageView>(R.id.userAvatar)
        val wellView = avatar.parent as? View
        val name = item.findViewById<TextView>(R.id.userName)
        val activity = item.findViewById<TextView>(R.id.userActivityText)
        val lastSeen = item.findViewById<TextView>(R.id.userLastSeenText)
        val statusDot = item.findViewById<View>(R.id.userStatus)
        val locationDot = item.findViewById<View>(R.id.userLocationAccessDot)
        // The avatar is 55dp in the flat look and shrinks by the well padding in the raised look.
        val avatarSizePx = (55 * density).toInt()
        if (groupRaised) {
            val raisedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.contact_card_raised)
            val elevationPx = 5f * density
            rowRoot.elevation = elevationPx
            // Shadow colours can only be set on API 28 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rowRoot.outlineSpotShadowColor = Color.parseColor("#000000")
                rowRoot.outlineAmbientShadowColor = Color.parseColor("#000000")
            }
            // On API 28+ a glow layer is stacked under the raised card background; older versions,
            // or a missing drawable, get the plain background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && raisedBackground != null) {
                val glow = RaisedCardStyle.GlowDrawable(
                    Color.parseColor("#2E000000"),
                    elevationPx,
                    density * 2f,
                    density * 31f,
                    density * 14f,
                    1
                )
                rowRoot.background = LayerDrawable(arrayOf<Drawable>(glow, raisedBackground))
            } else {
                rowRoot.setBackgroundResource(R.drawable.contact_card_raised)
            }
            // Avatar sits in a recessed well, shrunk by the well's padding.
            if (wellView != null) {
                val wellPaddingPx = (2 * density).toInt()
                wellView.setBackgroundResource(R.drawable.circle_avatar_well)
                wellView.setPadding(wellPaddingPx, wellPaddingPx, wellPaddingPx, wellPaddingPx)
                // Example at density 2: 110px minus 4px of padding on each side gives a 102px
                // avatar inside the well.
                val innerSizePx = avatarSizePx - wellPaddingPx * 2
                avatar.layoutParams = avatar.layoutParams.apply {
                    width = innerSizePx; height = innerSizePx
                }
            }
            name.setTextColor(RaisedCardStyle.NAME_COLOR)
            activity.setTextColor(RaisedCardStyle.SECOND_LINE_COLOR)
            lastSeen.setTextColor(RaisedCardStyle.TIME_COLOR)
            RaisedCardStyle.engraveDeep(name, true, density)
            RaisedCardStyle.engraveDeep(activity, true, density)
            RaisedCardStyle.engraveDeep(lastSeen, true, density)
            // The tint is cleared so the recessed dot drawable keeps its own colours.
            statusDot.backgroundTintList = null
            statusDot.background = RaisedCardStyle.recessedDot(statusColor)
            // Location dot keeps its own colour by location freshness.
            locationDot.background = RaisedCardStyle.recessedDot(locationDot.tag as? Int ?: LocationLamp.GREEN)
            return
        }
        // Flat look: resets the background, elevation, avatar well, text colours and status dot
        // that the raised branch changed.
        rowRoot.setBackgroundResource(R.drawable.neu_list_row_convex)
        rowRoot.elevation = 2f * density
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rowRoot.outlineSpotShadowColor = Color.BLACK
            rowRoot.outlineAmbientShadowColor = Color.BLACK
        }
        // Flat look: no avatar well, full-size avatar.
        wellView?.background = null
        wellView?.setPadding(0, 0, 0, 0)
        avatar.layoutParams = avatar.layoutParams.apply {
            width = avatarSizePx; height = avatarSizePx
        }
        name.setTextColor(Color.BLACK)
        activity.setTextColor(Color.parseColor("#3D3D3D"))
        lastSeen.setTextColor(Color.BLACK)
        RaisedCardStyle.engrave(name, false, density)
        RaisedCardStyle.engrave(activity, false, density)
        RaisedCardStyle.engrave(lastSeen, false, density)
        statusDot.setBackgroundResource(R.drawable.status_dot_background)
        statusDot.backgroundTintList = ColorStateList.valueOf(statusColor)
        // Location dot keeps its own green/orange/red by location freshness; no status-target tint.
        locationDot.background = LocationLamp.dot(locationDot.tag as? Int ?: LocationLamp.GREEN)
    }

    /**
     * Binds one contact row: avatar, group badge, status colour, last-seen text, location dot,
     * card style, last activity line, and the click and long-press actions.
     */
    private fun updateUserItemView(item: View, user: UserProfile) {
        val name = item.findViewById<TextView>(R.id.userName)
        item.findViewById<View>(R.id.userStatus)
        val locationDot = item.findViewById<View>(R.id.userLocationAccessDot)
        val lastSeen = item.findViewById<TextView>(R.id.userLastSeenText)
        val avatar = item.findViewById<ImageView>(R.id.userAvatar)
        val activityRow = item.findViewById<LinearLayout>(R.id.userActivityRow)
        val activityCallIcon = item.findViewById<ImageView>(R.id.userActivityCallIcon)
        val activityText = item.findViewById<TextView>(R.id.userActivityText)
        val badge = item.findViewById<ImageView>(R.id.userGroupBadge)

        // Reload the avatar only if its path changed.
        if (lastAvatarPathByUserId[user.id] != user.avatarPath) {
            lastAvatarPathByUserId[user.id] = user.avatarPath
            loadAvatarInto(avatar, user.avatarPath)
        }

        // Group badge — shown if this friend is in a group
        val firstGroupId = ContactGroupsRepository.membershipSnapshot()[user.id]?.firstOrNull()
        if (firstGroupId != null) {
            val group = ContactGroupsRepository.groupsSnapshot().find { it.id == firstGroupId }
            badge.visibility = View.VISIBLE
            badge.setImageResource(groupBadgeIconRes(group?.presetKey))
        } else {
            badge.visibility = View.GONE
        }

        name.text = user.displayLabel

        // Either online flag counts as online.
        val resolvedOnline = user.is_online || user.isOnline
        val resolvedConnectionStatus = user.effectiveConnectionStatus
        // "online" and "connected" get their own colours; every other status, including null,
        // falls to the last one.
        val statusIndicatorColor = android.graphics.Color.parseColor(
            when (resolvedConnectionStatus) {
                "online" -> "#2E7D32"
                "connected" -> "#8BC34A"
                else -> "#C62828"
            }
        )
        // Either spelling of the last-seen field is accepted, with last_seen_at preferred.
        lastSeen.text = formatLastSeen(user.last_seen_at ?: user.lastSeenAt, resolvedOnline)

        // Location lamp colour by freshness; hidden when there is none.
        val locationColor = LocationLamp.color(user.has_location_access, user.location_recorded_at)
        // The colour is stored in the tag because applyContactCardStyle reads it when it draws the
        // dot.
        locationDot.tag = locationColor
        locationDot.visibility = if (locationColor != null) View.VISIBLE else View.GONE

        // The experiment flag is read on every bind, so rows pick up a changed setting on the next
        // render.
        applyContactCardStyle(item, statusIndicatorColor, UiExperiments.groupRowRaised(requireContext()))

        // Any other activity type, including null, hides the activity line.
        when (user.last_activity_type) {
            "message" -> {
                activityRow.visibility = View.VISIBLE
                activityCallIcon.visibility = View.GONE
                activityText.text = user.last_activity_text.orEmpty()
            }
            "call" -> {
                activityRow.visibility = View.VISIBLE
                activityCallIcon.visibility = View.VISIBLE
                activityCallIcon.setImageResource(
                    if (user.last_activity_direction == "incoming") {
                        R.drawable.ic_call_received
                    } else {
                        R.drawable.ic_call_made
                    }
                )
                activityText.text = "Call"
            }
            else -> {
                activityRow.visibility = View.GONE
            }
        }

        // The listener captures this bind's values; each rebind replaces it, so the chat opens
        // with the latest rendered data.
        item.setOnClickListener {
            UiClick.play(requireContext())
            (requireActivity() as MainActivity).showChatScreen(
                user.id,
                user.displayLabel,
                user.avatarPath,
                user.languagePath,
                resolvedOnline,
                user.last_seen_at ?: user.lastSeenAt,
                resolvedConnectionStatus
            )
        }

        // Long press asks for confirmation before removing; returning true consumes the event so
        // the click does not fire as well.
        item.setOnLongClickListener {
            showRemoveContactConfirmDialog(user)
            true
        }
    }

    private fun showRemoveContactConfirmDialog(user: UserProfile) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_remove_contact, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.removeContactCancelButton).setOnClickListener { dialog.dismiss() }
        // The dialog closes before the request starts; the result shows up as a reload or a toast.
        dialogView.findViewById<View>(R.id.removeContactConfirmButton).setOnClickListener {
            dialog.dismiss()
            viewLifecycleOwner.lifecycleScope.launch {
                removeContact(user)
            }
        }

        dialog.show()
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * On success, reloads the list so the removed contact's row is dropped as stale.
     */
    private suspend fun removeContact(user: UserProfile) {
        try {
            val response = api.setUserAccess(SetUserAccessRequest(user.id, false))
            if (!isAdded) return
            if (response.isSuccessful) {
                loadUsers()
            } else {
                Toast.makeText(requireContext(), "Could not remove contact", Toast.LENGTH_SHORT).show()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (isAdded) {
                Toast.makeText(requireContext(), "Could not remove contact", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun formatLastSeen(iso: String?, isOnline: Boolean): String {
        // Online overrides any timestamp.
        if (isOnline) return "Online"
        if (iso.isNullOrBlank()) return ""
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // Keeps at most 19 characters, the date and time to seconds; a shorter string fails to
            // parse and yields an empty result.
            val cleaned = iso.substring(0, minOf(19, iso.length))
            val date = fmt.parse(cleaned) ?: return ""
            val today = Calendar.getInstance()
            val then = Calendar.getInstance().apply { time = date }
            // The timestamp is read as UTC but compared and shown in the device time zone: the
            // same local day shows "HH:mm", any other day "d MMM".
            val pattern = if (today.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
            ) "HH:mm" else "d MMM"
            SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }.format(date)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Loads the signed-in user's avatar and language flag; any failure is ignored and leaves the
     * current images in place.
     */
    private fun loadCurrentUserAvatar() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = api.getProfile()
                if (!response.isSuccessful || !isAdded) return@launch
                loadAvatarInto(binding.currentUserAvatar, response.body()?.avatarUrl)
                val langCode = response.body()?.languageCode
                // Languages are refreshed only if the profile's language code is not already
                // known.
                if (LanguageRepository.get(langCode) == null) LanguageRepository.refresh(api)
                val lang = LanguageRepository.get(langCode)
                val flagUrl = lang?.iconUrl
                // The flag is hidden when the language has no icon URL.
                if (!flagUrl.isNullOrBlank()) {
                    binding.currentUserLanguageFlag.visibility = View.VISIBLE
                    ContactUiUtils.loadCircularImage(viewLifecycleOwner.lifecycleScope, resources, { isAdded }, binding.currentUserLanguageFlag, flagUrl)
                } else {
                    binding.currentUserLanguageFlag.visibility = View.GONE
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }

    private fun startRealtimePresenceEvents() {
        // Without a token, no listener is registered.
        if (sessionManager.getAuthToken().isNullOrBlank()) return
        // The previous listener is removed first so repeated calls never stack listeners.
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }

        // Captured at registration and used to tell the direction of activity events.
        val currentUserId = sessionManager.getCurrentUserId()
        controlListener = ConnectionTransportManager.ControlEventListener { eventName, data ->
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { handlePresenceEvent(eventName, currentUserId, data) }
        }.also { listener ->
            ConnectionTransportManager.addControlListener(listener)
        }
    }

    /**
     * A "presence" event reloads the whole list; "activity", "presence-updated", "new-message" and
     * "call-updated" patch one contact locally without a request. Other event names are ignored.
     */
    private fun handlePresenceEvent(eventName: String, currentUserId: String?, data: String) {
        if (!isAdded || _binding == null) return
        when (eventName) {
            "presence" -> loadUsers()
            "activity" -> {
                val payload = runCatching { gson.fromJson(data, JsonObject::class.java) }.getOrNull() ?: return
                // Absent keys and JSON nulls both become null.
                fun field(key: String): String? = payload.get(key)?.takeIf { !it.isJsonNull }?.asString
                val from = field("from_user_id")
                val to = field("to_user_id")
                val outgoing = from == currentUserId
                // Example: from me to X gives peer X and direction "outgoing"; from X to me gives
                // peer X and "incoming". A missing peer id ends the handling.
                val peerId = (if (outgoing) to else from) ?: return
                applyActivityUpdate(peerId) { user ->
                    user.copy(
                        last_activity_type = field("type"),
                        last_activity_text = field("text"),
                        last_activity_direction = if (outgoing) "outgoing" else "incoming",
                        last_activity_at = field("at")
                    )
                }
            }
            "presence-updated" -> {
                // Malformed payloads are dropped, and users not in the cache are ignored.
                val updated = runCatching { gson.fromJson(data, UserProfile::class.java) }.getOrNull() ?: return
                val index = usersCache.indexOfFirst { it.id == updated.id }
                if (index >= 0) {
                    val current = usersCache[index]
                    // Either spelling of each field may be filled, so both are read and both are
                    // written back. For example, is_online=false and isOnline=true gives true in both.
                    val online = updated.is_online || updated.isOnline
                    usersCache = usersCache.toMutableList().also {
                        it[index] = current.copy(
                            is_online = online,
                            isOnline = online,
                            last_seen_at = updated.last_seen_at ?: updated.lastSeenAt ?: current.last_seen_at,
                            lastSeenAt = updated.lastSeenAt ?: updated.last_seen_at ?: current.lastSeenAt,
                            connection_status = updated.connection_status ?: current.connection_status,
                            avatarUrl = updated.avatarUrl ?: updated.avatar_url ?: current.avatarUrl,
                            avatar_url = updated.avatar_url ?: updated.avatarUrl ?: current.avatar_url,
                            languageCode = updated.languageCode ?: updated.language_code ?: current.languageCode,
                            language_code = updated.language_code ?: updated.languageCode ?: current.language_code
                        )
                    }
                    renderUsers(usersCache)
                }
            }
            "new-message" -> {
                val message = runCatching { gson.fromJson(data, ChatMessage::class.java) }.getOrNull() ?: return
                // A message without a sender has no row to update.
                val senderId = message.senderId ?: return
                applyActivityUpdate(senderId) {
                    it.copy(
                        last_activity_type = "message",
                        last_activity_at = message.createdAt,
                        last_activity_text = message.messageText.orEmpty().substringBefore('\n').trim().take(160),
                        last_activity_direction = if (message.senderId == currentUserId) "outgoing" else "incoming",
                        has_unread_message = false
                    )
                }
            }
            "call-updated" -> {
                val session = runCatching { gson.fromJson(data, CallSession::class.java) }.getOrNull() ?: return
                // Only finished calls update the row, so ringing or in-progress updates are skipped.
                if (session.status !in setOf("declined", "cancelled", "ended", "timeout")) return
                // Sessions where the current user is neither caller nor callee are ignored.
                val otherUserId = when (currentUserId) {
                    session.callerId -> session.calleeId
                    session.calleeId -> session.callerId
                    else -> return
                }
                val direction = if (session.callerId == currentUserId) "outgoing" else "incoming"
                // An incoming call that was never answered counts as missed.
                val showUnread = direction == "incoming" && session.status != "ended"
                applyActivityUpdate(otherUserId) {
                    it.copy(
                        last_activity_type = "call",
                        last_activity_at = session.endedAt ?: session.updatedAt,
                        last_activity_text = null,
                        last_activity_direction = direction,
                        has_missed_call = showUnread
                    )
                }
            }
        }
    }

    internal fun applyActivityUpdate(peerId: String, mutate: (UserProfile) -> UserProfile) {
        val index = usersCache.indexOfFirst { it.id == peerId }
        // Activity for someone not in the cache is ignored; no reload is triggered.
        if (index < 0) return

        // A modified copy replaces the list, so readers holding the old list never see it change.
        val updated = usersCache.toMutableList()
        updated[index] = mutate(updated[index])
        usersCache = updated
        renderUsers(usersCache)

        val userId = sessionManager.getCurrentUserId()
        // Persisted so the updated activity also shows after a restart from the disk cache.
        viewLifecycleOwner.lifecycleScope.launch { UsersLocalStore.save(requireContext(), userId, usersCache) }
    }

    private fun stopRealtimePresenceEvents() {
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = null
    }

    // ─── Permissions onboarding ──────────────────────────────────────────────
    //
    // Runtime permissions (microphone, Bluetooth, notifications) are requested
    // first, then the special-access settings screens (full-screen intent,
    // drawing over other apps, battery optimization) and finally a one-time
    // hint for OEMs known to kill background apps. Each step starts the next
    // one from its own result callback, so only one prompt is open at a time,
    // and every step can be declined without blocking the app.

    private fun runPermissionsOnboarding() {
        // The chain starts with the microphone; each step hands over to the next when it is
        // already satisfied or its screen returns.
        runMicPermissionStep()
    }

    private val micPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (!isAdded) return@registerForActivityResult
            runBluetoothPermissionStep()
        }

    private val bluetoothPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (!isAdded) return@registerForActivityResult
            runNotificationPermissionStep()
        }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (!isAdded) return@registerForActivityResult
            runFullScreenIntentPermissionStep()
        }

    private val fullScreenIntentSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (!isAdded) return@registerForActivityResult
            runOverlayPermissionStep()
        }

    private val overlaySettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (!isAdded) return@registerForActivityResult
            runBatteryOptimizationStep()
        }

    private val batteryOptimizationSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (!isAdded) return@registerForActivityResult
            runOemBackgroundGuidanceStep()
        }

    /** Opens the app details screen from the OEM guidance dialog; the result is not needed. */
    private val oemSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Prompts only if RECORD_AUDIO is missing; otherwise it goes straight on to Bluetooth.
     */
    private fun runMicPermissionStep() {
        if (!isAdded) return
        val granted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) runBluetoothPermissionStep() else micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun runBluetoothPermissionStep() {
        if (!isAdded) return
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            runNotificationPermissionStep()
        }
    }

    private fun runNotificationPermissionStep() {
        if (!isAdded) return
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33); older versions
        // skip to the next step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            runFullScreenIntentPermissionStep()
        }
    }

    private fun runFullScreenIntentPermissionStep() {
        if (!isAdded) return
        // Full-screen intent access can only be missing on API 34+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            runOverlayPermissionStep()
            return
        }
        val notificationManager = requireContext().getSystemService(NotificationManager::class.java)
        // A missing NotificationManager is treated like granted access, so the chain continues.
        if (notificationManager == null || notificationManager.canUseFullScreenIntent()) {
            runOverlayPermissionStep()
            return
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("One more step for reliable calls")
            .setMessage(
                "Android needs explicit permission for this app to show the incoming-call " +
                    "screen when your phone's display is off - without it, calls placed to " +
                    "you while the screen is off won't come through at all. Please allow " +
                    "\"Full screen intent\" (called \"Display over other apps when locked\" " +
                    "on some phones) on the next screen."
            )
            .setPositiveButton("Open Settings") { _, _ ->
                try {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:${requireContext().packageName}")
                    )
                    fullScreenIntentSettingsLauncher.launch(intent)
                } catch (_: Exception) {
                    runOverlayPermissionStep()
                }
            }
            .setNegativeButton("Later") { _, _ -> runOverlayPermissionStep() }
            .setCancelable(false)
            .show()
        dialog.capWidthToAppColumn(requireContext())
    }

    private fun runOverlayPermissionStep() {
        if (!isAdded) return
        // Skips the settings screen when drawing over other apps is already allowed.
        if (Settings.canDrawOverlays(requireContext())) {
            runBatteryOptimizationStep()
            return
        }
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${requireContext().packageName}")
            )
            overlaySettingsLauncher.launch(intent)
        } catch (_: Exception) {
            runBatteryOptimizationStep()
        }
    }

    private fun runBatteryOptimizationStep() {
        if (!isAdded) return
        val powerManager = requireContext().getSystemService(PowerManager::class.java)
        // A missing PowerManager or an existing exemption skips the system prompt.
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(requireContext().packageName)) {
            runOemBackgroundGuidanceStep()
            return
        }
        try {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${requireContext().packageName}")
            )
            batteryOptimizationSettingsLauncher.launch(intent)
        } catch (_: Exception) {
            runOemBackgroundGuidanceStep()
        }
    }

    /**
     * On devices from the listed manufacturers, shows once per install a
     * dialog explaining how to set the app's battery usage to
     * "Unrestricted", with a button to the app details screen.
     */
    private fun runOemBackgroundGuidanceStep() {
        if (!isAdded) return
        val oemManufacturers = setOf(
            "samsung", "xiaomi", "huawei", "honor", "oppo",
            "vivo", "oneplus", "meizu", "letv", "asus"
        )
        // Devices from manufacturers not in the set end the chain here.
        if (Build.MANUFACTURER.lowercase() !in oemManufacturers) return

        val prefs = requireContext().getSharedPreferences("connector_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("oem_background_guidance_shown", false)) return
        // The flag is written before the dialog shows, so it appears only once even if dismissed
        // or interrupted.
        prefs.edit().putBoolean("oem_background_guidance_shown", true).apply()

        // Only the first letter is upper-cased for the dialog text.
        val oemName = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("One more step for reliable calls")
            .setMessage(
                "$oemName devices sometimes close this app in the background more aggressively " +
                    "than standard Android, which can cause incoming calls to be missed. For the " +
                    "most reliable calling, open this app's battery settings and set it to " +
                    "\"Unrestricted\" (not just standard/optimized)."
            )
            .setPositiveButton("Open Settings") { _, _ ->
                try {
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${requireContext().packageName}")
                    )
                    oemSettingsLauncher.launch(intent)
                } catch (_: Exception) {
                    // No app details screen available; the dialog text already
                    // explains what to set manually.
                }
            }
            .setNegativeButton("Later", null)
            .show()
        dialog.capWidthToAppColumn(requireContext())
    }

    private fun registerPushToken() {
        // Uses the fragment's lifecycleScope rather than the view's, so the upload is not
        // cancelled when the view is destroyed while the fragment lives.
        // Without Firebase on the device (no FirebaseApp) there is no token, and the screen goes on.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                lifecycleScope.launch { uploadPushToken(token) }
            }
        }
    }

    /**
     * Sends the token to the backend; failures are ignored, and the next view creation fetches and
     * uploads the token again.
     */
    private suspend fun uploadPushToken(token: String) {
        try {
            api.registerPushToken(PushTokenRequest(token))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    private val contactsPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && isAdded) showPhoneContactsDialog()
    }

    private val connectivityListener = PresenceManager.Listener { event, value ->
        if (event != "connectivity" || !isAdded || _binding == null) return@Listener
        // Any value other than "online" shows the offline dot.
        binding.serverStatusDot.setBackgroundResource(
            if (value == "online") R.drawable.status_dot_bordered_online else R.drawable.status_dot_bordered
        )
    }

    override fun onResume() {
        super.onResume()
        if (_binding == null) return
        // Skips a reload within two seconds of the last request; for example, the loadUsers from
        // onViewCreated followed immediately by onResume makes only one request.
        if (SystemClock.elapsedRealtime() - lastUsersRequestAtMs < 2_000L) return
        loadUsers()
    }

    override fun onDestroyView() {
        // Listeners are removed before the binding is cleared, so no new events arrive for a view
        // that is going away.
        stopRealtimePresenceEvents()
        PresenceManager.removeListener(connectivityListener)
        ContactGroupsRepository.removeListener(groupsChangedListener)
        super.onDestroyView()
        // Cleared after super so the view is released; guarded callbacks see null from here on.
        _binding = null
        // The rows (and the avatars loaded into them) belong to the view that goes; the next view
        // inflates its own.
        userItemViews.clear()
        circleItemViews.clear()
        pendingItemViews.clear()
        lastAvatarPathByUserId.clear()
    }
}
