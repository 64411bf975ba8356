/*
 * Shows where each member of one Circle last reported their location on a Google map, together
 * with a push-to-talk mini-bar for a group voice session in the same Circle. A coroutine loop
 * fetches locations and member counts every 30 seconds and passes them to draw. draw rewrites the
 * header legend, removes markers for users who are gone, moves or creates one marker per user id,
 * and fits the camera once. Voice state comes from the service's activeGroupIdLive, which decides
 * when to bind; the bound service then pushes roster and floor events through a listener that
 * redraws the transmit button and participant row on the UI thread. Arguments come from
 * newInstance, and the MapView must receive the forwarded lifecycle calls.
 */
package com.dravelix.app.ui.circle

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.IBinder
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.groupvoice.GroupVoiceMemberNameCache
import com.dravelix.app.domain.groupvoice.GroupVoicePrefs
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.CircleMemberLocation
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.service.GroupVoiceForegroundService
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.location.MapMarkerUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Full-screen map showing the latest known location of everyone in a Circle,
 * polled via [ApiService.getCircleLocations].
 *
 * Back returns to the Circle chat, or to the Group Voice dialog when the map
 * was opened from it and that session is still active.
 * Markers are colored per sender (shared [CircleColors] palette); tapping a
 * marker opens that member's location screen. The header shows the
 * member→color legend plus an "X of Y have not granted location access" line.
 */
class CircleMapFragment : Fragment(R.layout.fragment_circle_map) {

    /**
     * Built lazily, so the first real use (a coroutine started in onViewCreated) comes after the
     * stored auth token has been passed to RetrofitClient.configure.
     */
    private val api by lazy { RetrofitClient.create() }
    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val sessionManager by lazy { SessionManager(requireContext()) }

    private lateinit var mapView: MapView
    private lateinit var statusText: TextView
    /**
     * Null until getMapAsync delivers the map, and again after onDestroyView; draw returns early
     * while it is null, so polls that land before the map is ready draw nothing and leave the
     * camera unframed.
     */
    private var googleMap: GoogleMap? = null

    /**
     * Empty when the argument is missing; it is used both for API calls and for comparison with
     * the active voice group id.
     */
    private var circleId: String = ""
    private var circleName: String = ""
    private var cameFromGroupVoice = false
    /**
     * Handle of the polling loop, kept so a restart or onDestroyView can cancel it.
     */
    private var pollJob: Job? = null
    /**
     * One marker per user id; an entry is removed as soon as that user is absent from a poll
     * result.
     */
    private val markers = mutableMapOf<String, Marker>()
    // Label each marker was last drawn with — detects changed recordedAt /
    // displayName so markers can be rebuilt with a fresh timestamp text.
    private val markerLabels = mutableMapOf<String, String>()
    /**
     * Set by the first draw that has at least one point; after that draw only moves markers and
     * leaves the camera to the user.
     */
    private var hasFramedOnce = false

    /** Total accepted members (sharing + not). Powers "X of Y have not granted
     *  location access" in the header status line. */
    private var totalMemberCount = 0

    // ── Voice mini-bar ─────────────────────────────────────────────────────
    private lateinit var voiceMiniBar: View
    /**
     * Views of the voice mini-bar, looked up in onViewCreated before the activeGroupIdLive
     * observer that uses them is registered.
     */
    private lateinit var voiceTransmitButton: Button
    private lateinit var voiceSpeakerButton: android.widget.ImageButton
    private lateinit var voiceVolumeSeekBar: SeekBar
    private lateinit var voiceVolumeValueText: TextView
    private lateinit var voiceParticipantsScroll: View
    private lateinit var voiceParticipantsRow: LinearLayout
    private lateinit var voiceReturnButton: android.widget.ImageButton
    /**
     * Non-null only between onServiceConnected and an unbind or disconnect; every service call
     * goes through ?. so taps while unbound change only local UI.
     */
    private var voiceServiceBinder: GroupVoiceForegroundService.LocalBinder? = null
    /**
     * Result of bindService; it stops a second bind and keeps unbindService from being called when
     * nothing is bound.
     */
    private var voiceBound = false
    /**
     * Starts true and is overwritten with the service's real speakerphone state on connection.
     */
    private var voiceSpeakerOn: Boolean = true
    /**
     * Background taken from the layout before any state change, so the idle and end-of-transmit
     * styles can restore it.
     */
    private var voiceTransmitNormalDrawable: Drawable? = null
    /**
     * Built at construction from system display metrics, so the stroke is 2 dp; at density 3.0
     * that is 6 px.
     */
    private val voiceTransmitActiveDrawable: GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#C62828"))
        val strokePx = (2 * Resources.getSystem().displayMetrics.density).toInt()
        setStroke(strokePx, Color.parseColor("#7A0000"))
    }
    /**
     * Lazy because it needs a context, which does not exist at construction time.
     */
    private val voiceReceivingActiveDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(requireContext(), R.drawable.circle_button_darkgreen_convex)
    }
    /**
     * Last known floor holder, kept so the button can be redrawn with proper names once member
     * names arrive.
     */
    private var voiceCurrentSpeakerId: String? = null
    /**
     * User ids in the voice session in arrival order, replaced on join and edited on member
     * join/leave events.
     */
    private var voiceCurrentRoster: List<String> = emptyList()
    /**
     * Compared with the floor holder and roster entries; when it is null, no speaker counts as
     * self and no "(you)" label appears.
     */
    private var voiceMyUserId: String? = null
    /**
     * userId to display name, seeded from GroupVoiceMemberNameCache and then overwritten by the
     * members API.
     */
    private val voiceMemberDisplayNames = mutableMapOf<String, String>()

    /**
     * Reads arguments only; no view exists yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        circleId = arguments?.getString(ARG_CIRCLE_ID).orEmpty()
        circleName = arguments?.getString(ARG_CIRCLE_NAME).orEmpty()
        // The elvis covers a null arguments bundle; getBoolean already yields false for a missing
        // key.
        cameFromGroupVoice = arguments?.getBoolean(ARG_CAME_FROM_GROUP_VOICE) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before any API call the view starts, so polls and name lookups carry the session
        // token when one is stored.
        sessionManager.getAuthToken()?.let { RetrofitClient.configure(it) }

        view.findViewById<TextView>(R.id.circleMapTitle).text =
            circleName.ifBlank { "Circle map" }
        statusText = view.findViewById(R.id.circleMapStatusText)
        view.findViewById<View>(R.id.circleMapBackButton).setOnClickListener {
            // Reads the LiveData value at tap time, so a session that ended while the map was open
            // sends Back to the chat instead.
            val activeGroupId = GroupVoiceForegroundService.activeGroupIdLive.value
            if (cameFromGroupVoice && activeGroupId == circleId) {
                // Came from the full Group Voice modal and that session is still active
                GroupVoiceDialogFragment.newInstance(circleId, circleName)
                    .show(parentFragmentManager, "groupVoice")
            } else {
                // Otherwise return to the Circle chat
                (requireActivity() as MainActivity).showCircleChatScreen(circleId, circleName)
            }
        }

        // Wire the mini-bar widgets first so observers can short-circuit safely.
        voiceMiniBar = view.findViewById(R.id.circleMapVoiceMiniBar)
        // These must be assigned before the activeGroupIdLive observer below, which writes to them
        // on its first delivery.
        voiceTransmitButton = view.findViewById(R.id.circleMapVoiceMiniTransmitButton)
        voiceSpeakerButton = view.findViewById(R.id.circleMapVoiceMiniSpeakerButton)
        voiceVolumeSeekBar = view.findViewById(R.id.circleMapVoiceMiniVolumeSeekBar)
        voiceVolumeValueText = view.findViewById(R.id.circleMapVoiceMiniVolumeValueText)
        voiceParticipantsScroll = view.findViewById(R.id.circleMapVoiceParticipantsScroll)
        voiceParticipantsRow = view.findViewById(R.id.circleMapVoiceParticipantsRow)
        voiceReturnButton = view.findViewById(R.id.circleMapReturnToVoiceButton)
        // Captured before any transmit or receive state replaces the button background.
        voiceTransmitNormalDrawable = voiceTransmitButton.background
        voiceMyUserId = sessionManager.getCurrentUserId()

        // Mini-bar is 80% the screen width
        voiceMiniBar.post {
            // Posted so it runs after layout, when layoutParams are set; on a 1080 px wide screen
            // the bar becomes 864 px.
            val lp = voiceMiniBar.layoutParams
            lp.width = (voiceMiniBar.resources.displayMetrics.widthPixels * 0.80).toInt()
            voiceMiniBar.layoutParams = lp
        }

        // Scoped to viewLifecycleOwner; it gets the current value when the view becomes active and
        // each change afterwards, and it binds or unbinds the service to match.
        GroupVoiceForegroundService.activeGroupIdLive.observe(viewLifecycleOwner) { activeGroupId ->
            val isActiveForThisGroup = activeGroupId == circleId
            voiceMiniBar.visibility = if (isActiveForThisGroup) View.VISIBLE else View.GONE
            voiceReturnButton.visibility = if (isActiveForThisGroup) View.VISIBLE else View.GONE
            // Hide the header status line while voice is active for this Circle
            statusText.visibility = if (isActiveForThisGroup) View.GONE else View.VISIBLE
            if (!isActiveForThisGroup) {
                // No session for this Circle — hide the participant list
                voiceParticipantsScroll.visibility = View.GONE
            }
            // Binding follows visibility, so the service listener is attached only while the
            // mini-bar for this Circle is shown.
            if (isActiveForThisGroup) bindVoiceServiceIfNeeded() else unbindVoiceService()
        }

        voiceReturnButton.setOnClickListener {
            GroupVoiceDialogFragment.newInstance(circleId, circleName)
                .show(parentFragmentManager, "groupVoice")
        }

        loadVoiceMemberNames()

        // Returning true on ACTION_DOWN keeps the later UP/CANCEL events coming to this listener;
        // CANCEL also ends transmit so a stolen gesture cannot leave the floor held.
        voiceTransmitButton.setOnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    voiceBeginLocalTransmit()
                    // Reports the press as a click for accessibility, since the touch listener
                    // consumes the event.
                    voiceTransmitButton.performClick()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    voiceEndLocalTransmit()
                    true
                }
                else -> false
            }
        }

        // When unbound, only the icon and local flag change; the next service connection
        // overwrites the flag with the service's state.
        voiceSpeakerButton.setOnClickListener {
            voiceSpeakerOn = !voiceSpeakerOn
            voiceServiceBinder?.service?.setSpeakerphoneOn(voiceSpeakerOn)
            voiceSpeakerButton.setImageResource(
                if (voiceSpeakerOn) R.drawable.ic_speaker else R.drawable.ic_phone
            )
        }

        // Initialize volume display from saved pref (service not bound yet)
        applyVoiceVolumeDisplay(GroupVoicePrefs.getPlaybackGainPercent(requireContext()))
        // The fromUser filter keeps programmatic updates from applyVoiceVolumeDisplay from echoing
        // back to the service. Progress maps to gain by /100, so 150 becomes 1.5.
        voiceVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    voiceVolumeValueText.text = "$progress%"
                    voiceServiceBinder?.service?.setPlaybackGain(progress / 100.0)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        view.findViewById<View>(R.id.circleMapVoiceMiniVolumeMinusButton).setOnClickListener {
            // Steps by 5 and clamps to 0..200; progress 3 gives -2, which is clamped to 0, and the
            // service gets 0.0.
            val newPct = (voiceVolumeSeekBar.progress - 5).coerceIn(0, 200)
            applyVoiceVolumeDisplay(newPct)
            voiceServiceBinder?.service?.setPlaybackGain(newPct / 100.0)
        }
        view.findViewById<View>(R.id.circleMapVoiceMiniVolumePlusButton).setOnClickListener {
            val newPct = (voiceVolumeSeekBar.progress + 5).coerceIn(0, 200)
            applyVoiceVolumeDisplay(newPct)
            voiceServiceBinder?.service?.setPlaybackGain(newPct / 100.0)
        }

        mapView = view.findViewById(R.id.circleMapView)
        // The MapView needs its host's lifecycle forwarded, starting here and continuing in
        // onResume, onPause, onLowMemory and onDestroyView.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map ->
            googleMap = map
            // Markers without a MemberPin tag fall back to the map's default click behavior;
            // returning true for member pins consumes the tap, so the map's default marker
            // behavior does not run.
            map.setOnMarkerClickListener { marker ->
                val pin = marker.tag as? MemberPin ?: return@setOnMarkerClickListener false
                (requireActivity() as MainActivity)
                    .showLocationScreen(pin.userId, pin.displayName)
                true
            }
        }
        // Starts right away; ticks before the map is ready are fetched but not drawn.
        startPolling()
    }

    // ── Polling loop ───────────────────────────────────────────────────────
    // Poll the existing locations endpoint every 30s for the lifetime of the
    // view. Each poll refreshes marker positions in place (no recreation, no
    // camera jumps after the initial fit).

    private fun startPolling() {
        // Cancels any earlier loop so two loops never poll at once.
        pollJob?.cancel()
        // The view lifecycle scope cancels the loop when the view is destroyed. The delay follows
        // each load, so one cycle takes the load time plus 30 s.
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                loadOnce()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Each tick makes two requests, locations and then members; only a successful location
     * response leads to a draw.
     */
    private suspend fun loadOnce() {
        try {
            val response = api.getCircleLocations(circleId)
            // A response landing after the fragment left the view must not
            // touch a detached map — drop it silently.
            if (!isAdded) return
            // A failed location response keeps the markers and header from the previous tick.
            if (!response.isSuccessful) return
            // Total membership drives the "X of Y have not granted location
            // access" status line. Tolerate failure — the line just drops.
            val membersResponse = runCatching { api.getCircleMembers(circleId) }.getOrNull()
            // Counts only members whose status is "accepted". If this request fails, the previous
            // total is kept, not reset.
            if (membersResponse != null && membersResponse.isSuccessful) {
                totalMemberCount = membersResponse.body()
                    .orEmpty()
                    .count { it.status == "accepted" }
            }
            // A null body becomes an empty list, which removes every marker and shows the
            // "Nobody…" line.
            draw(response.body().orEmpty())
        } catch (e: CancellationException) {
            // Rethrown so cancelling the view scope stops the loop instead of being swallowed by
            // the catch below.
            throw e
        } catch (_: Exception) {
            // Swallow poll errors; the next tick retries. Hard failures change
            // neither the markers nor the camera.
        }
    }

    /**
     * Needs the map; the header, markers and camera are all updated in one pass on the main
     * thread.
     */
    private fun draw(points: List<CircleMemberLocation>) {
        val map = googleMap ?: return

        // Header status line: a color legend ("● name" per sender, each ●
        // painted in that sender's map-marker color) plus the "X of Y" note
        // while members are sharing. When nobody is sharing, a neutral line
        // replaces the legend entirely.
        val notSharing = (totalMemberCount - points.size).coerceAtLeast(0)
        // With 5 accepted members and 3 points, notSharing is 2, giving "2 of 5 have not granted
        // location access."; with 0 members no note is made. The count is floored at 0 when more
        // points than members arrive.
        val hasMemberCount = totalMemberCount > 0
        val partialNote = if (hasMemberCount)
            "$notSharing of $totalMemberCount ${if (notSharing == 1) "has" else "have"} " +
                "not granted location access."
        else null

        // With no points the text is a plain String; otherwise a styled SpannableStringBuilder.
        statusText.text = if (points.isEmpty()) {
            listOfNotNull(
                "Nobody in this Circle is sharing their location right now.",
                partialNote,
            ).joinToString(" ")
        } else {
            // Entries are separated by three spaces and follow the order of the points as
            // returned.
            val legend = SpannableStringBuilder()
            points.forEachIndexed { index, point ->
                if (index > 0) legend.append("   ")
                val start = legend.length
                legend.append("●")
                // The span covers only the bullet, so the name keeps the default text color.
                legend.setSpan(
                    ForegroundColorSpan(CircleColors.colorForSender(point.userId)),
                    start, legend.length, 0,
                )
                legend.append(" ")
                legend.append(point.displayName ?: "Member")
            }
            // When everyone shares, notSharing is 0 and the legend appears alone.
            if (!partialNote.isNullOrBlank() && notSharing > 0) {
                legend.append("  —  ").append(partialNote)
            }
            legend
        }

        // Drop markers for users who stopped sharing since the last poll.
        val activeUserIds = points.map { it.userId }.toSet()
        // filterNot copies the stale keys into a list first, so removing from markers does not
        // change the map while it is being iterated.
        markers.keys.filterNot { it in activeUserIds }.forEach {
            markers.remove(it)?.remove()
            markerLabels.remove(it)
        }

        // Update or create each visible member's marker. A label becomes
        // "Name  10:42".
        points.forEach { point ->
            val position = LatLng(point.latitude, point.longitude)
            val name = point.displayName ?: "Member"
            // A missing or unparsable recordedAt yields "Name  " with an empty time.
            val label = "$name  ${formatFixTime(point.recordedAt)}"
            val pin = MemberPin(point.userId, name)
            // Each member's pin uses their shared sender color so the map
            // agrees with the legend above.
            val color = CircleColors.colorForSender(point.userId)
            val existing = markers[point.userId]
            // Moving an existing marker in place avoids removing and re-adding it on each poll.
            if (existing != null) {
                existing.position = position
                existing.tag = pin
                // Rebuild the labeled pin icon only when the visible text
                // changed (new recordedAt or new displayName).
                if (markerLabels[point.userId] != label) {
                    // Building the icon bitmap is the costly step, so it runs only when the label
                    // text differs from the one stored.
                    val art = MapMarkerUtils.pinWithLabel(requireContext(), color, label)
                    existing.setIcon(art.descriptor)
                    existing.setAnchor(art.anchorU, art.anchorV)
                    markerLabels[point.userId] = label
                }
            } else {
                val art = MapMarkerUtils.pinWithLabel(requireContext(), color, label)
                // addMarker can return null; then nothing is stored, and the next poll treats the
                // user as new and tries again.
                val marker = map.addMarker(
                    MarkerOptions()
                        .position(position)
                        .icon(art.descriptor)
                        .anchor(art.anchorU, art.anchorV)
                )
                if (marker != null) {
                    marker.tag = pin
                    markers[point.userId] = marker
                    markerLabels[point.userId] = label
                }
            }
        }

        // Auto-fit the camera exactly once: on the first poll that returns at
        // least one point. After that, the user controls the camera.
        if (!hasFramedOnce && points.isNotEmpty()) {
            // Set before the camera move so later polls never reframe, even if this move fails.
            hasFramedOnce = true
            // A single point has no extent to fit, so it is centered at a fixed zoom of 15.
            if (points.size == 1) {
                val only = points[0]
                map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(only.latitude, only.longitude),
                        15f,
                    )
                )
            } else {
                val bounds = LatLngBounds.Builder()
                points.forEach { bounds.include(LatLng(it.latitude, it.longitude)) }
                // Fits all points with 120 px of padding on each side.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 120))
            }
        }
    }

    // ── MapView lifecycle ──────────────────────────────────────────────────

    override fun onResume() {
        super.onResume()
        // Forwarded so the MapView resumes rendering with the fragment.
        mapView.onResume()
    }

    override fun onPause() {
        // Called before super.onPause, the reverse of the order used in onResume.
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The loop is cancelled and the map reference cleared before the MapView is destroyed, so
        // no late draw reaches it.
        pollJob?.cancel()
        pollJob = null
        markers.clear()
        markerLabels.clear()
        googleMap = null
        mapView.onDestroy()
        // The mini-bar belongs to this fragment's root view — detach the
        // service listener first so it can't poke widgets that no longer exist.
        unbindVoiceService()
        // Called last, after the map and service listener are released.
        super.onDestroyView()
    }

    /** Marker tag identifying the member whose location screen a tap opens. */
    private data class MemberPin(val userId: String, val displayName: String)

    // ── Voice helpers ──────────────────────────────────────────────────────

    /** Push-to-talk on the volume-up key while the mini-bar is shown. Returns true if consumed. */
    fun handleVolumeUpKey(down: Boolean, repeatCount: Int): Boolean {
        /**
         * Checks isInitialized because this can be called before onViewCreated has wired the
         * mini-bar; it returns false while the bar is hidden, leaving the key to its default
         * handling.
         */
        if (!isAdded) return false
        if (!::voiceMiniBar.isInitialized || voiceMiniBar.visibility != View.VISIBLE) return false
        if (down) {
            // Only the first down event requests the floor; key auto-repeat (repeatCount > 0) is
            // consumed without re-requesting.
            if (repeatCount == 0) voiceBeginLocalTransmit()
        } else {
            voiceEndLocalTransmit()
        }
        return true
    }

    /**
     * Flags 0 leaves out BIND_AUTO_CREATE, so this binding does not start the service itself.
     */
    private fun bindVoiceServiceIfNeeded() {
        if (voiceBound) return
        val intent = Intent(requireContext(), GroupVoiceForegroundService::class.java)
        voiceBound = requireContext().bindService(
            intent, voiceServiceConnection, 0
        )
    }

    private fun unbindVoiceService() {
        // Detaches the listener before unbinding; when no binder is held this does nothing.
        voiceServiceBinder?.service?.detachUi(voiceUiListener)
        if (voiceBound) {
            // runCatching absorbs the exception unbindService throws for a connection that is not
            // registered.
            runCatching { requireContext().unbindService(voiceServiceConnection) }
            voiceBound = false
        }
        voiceServiceBinder = null
    }

    private val voiceServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type is ignored, leaving voiceServiceBinder null.
            val local = binder as? GroupVoiceForegroundService.LocalBinder ?: return
            voiceServiceBinder = local
            local.service.attachUi(voiceUiListener)
            // Syncs the speaker flag and icon with the service, replacing any local toggles made
            // while unbound.
            voiceSpeakerOn = local.service.isSpeakerphoneEnabled()
            voiceSpeakerButton.setImageResource(
                if (voiceSpeakerOn) R.drawable.ic_speaker else R.drawable.ic_phone
            )
            // Replaces the value shown from GroupVoicePrefs with the service's current gain.
            applyVoiceVolumeDisplay(local.service.getPlaybackGainPercent())
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the binder is dropped; voiceBound stays true so a later unbind still releases
            // the connection.
            voiceServiceBinder = null
        }
    }

    /**
     * The button switches to transmit style at once, before the floor is granted;
     * onFloorRequestFailed reverts it.
     */
    private fun voiceBeginLocalTransmit() {
        voiceTransmitButton.background = voiceTransmitActiveDrawable
        voiceTransmitButton.setTextColor(Color.WHITE)
        voiceTransmitButton.text = "Trans"
        voiceServiceBinder?.service?.requestFloor("ptt")
    }

    private fun voiceEndLocalTransmit() {
        voiceTransmitButton.background = voiceTransmitNormalDrawable
        voiceTransmitButton.setTextColor(Color.parseColor("#1B4D1E"))
        voiceTransmitButton.text = "Receive"
        // Releases the floor even if none was granted; with no binder, only the UI resets.
        voiceServiceBinder?.service?.releaseFloor()
    }

    /**
     * Three cases: the floor holder is this user, so the transmit style set locally stays; another
     * user, so the button shows receiving style and that user's name; nobody, so the idle style is
     * restored.
     */
    private fun applyVoiceFloorState(speakerUserId: String?) {
        voiceCurrentSpeakerId = speakerUserId
        when {
            speakerUserId != null && speakerUserId == voiceMyUserId -> return
            speakerUserId != null -> {
                voiceTransmitButton.background = voiceReceivingActiveDrawable
                voiceTransmitButton.setTextColor(Color.WHITE)
                voiceTransmitButton.text = "REC\n" + voiceDisplayNameFor(speakerUserId)
            }
            else -> {
                voiceTransmitButton.background = voiceTransmitNormalDrawable
                voiceTransmitButton.setTextColor(Color.parseColor("#1B4D1E"))
                voiceTransmitButton.text = "REC"
            }
        }
    }

    /**
     * Setting progress here triggers onProgressChanged with fromUser false, which the seek
     * listener ignores.
     */
    private fun applyVoiceVolumeDisplay(percent: Int) {
        voiceVolumeSeekBar.progress = percent
        voiceVolumeValueText.text = "$percent%"
    }

    /**
     * Blank or missing names fall back to the first 8 characters of the id, so "a1b2c3d4e5" shows
     * as "a1b2c3d4".
     */
    private fun voiceDisplayNameFor(userId: String): String =
        voiceMemberDisplayNames[userId]?.takeIf { it.isNotBlank() } ?: userId.take(8)

    /**
     * Cached names fill the map at once; the fetch below overwrites them. A failed fetch yields an
     * empty list, so only the cached names are kept and written back.
     */
    private fun loadVoiceMemberNames() {
        voiceMemberDisplayNames.putAll(GroupVoiceMemberNameCache.get(circleId))
        viewLifecycleOwner.lifecycleScope.launch {
            val members = runCatching { api.getCircleMembers(circleId) }
                .getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?: emptyList()
            // Stops if the fragment left while the request was in flight.
            if (!isAdded) return@launch
            members.forEach { m ->
                voiceMemberDisplayNames[m.userId] = m.displayName ?: m.userId.take(8)
            }
            // A snapshot is stored so a later open of this Circle starts with these names.
            GroupVoiceMemberNameCache.put(circleId, voiceMemberDisplayNames.toMap())
            // Re-runs the floor and roster rendering so ids shown before the names arrived become
            // names.
            applyVoiceFloorState(voiceCurrentSpeakerId)
            renderVoiceParticipantsRow()
        }
    }

    /**
     * Service callbacks may arrive off the main thread, so every UI-touching handler hops through
     * runOnUiThread.
     */
    private val voiceUiListener = object : com.dravelix.app.domain.groupvoice.GroupVoiceListener {
        override fun onJoined(roster: List<String>, floor: com.dravelix.app.domain.groupvoice.GroupVoiceFloor?) {
            requireActivity().runOnUiThread {
                voiceCurrentRoster = roster
                renderVoiceParticipantsRow()
                applyVoiceFloorState(floor?.userId)
            }
        }

        override fun onFloorGranted(floor: com.dravelix.app.domain.groupvoice.GroupVoiceFloor) {
            requireActivity().runOnUiThread { applyVoiceFloorState(floor.userId) }
        }

        // A denied request leaves the button as it is; only onFloorRequestFailed reverts local
        // transmit.
        override fun onFloorRequestDenied(currentSpeakerId: String?) {}

        override fun onFloorReleased(userId: String?) {
            // Any release resets to idle, whoever held the floor.
            requireActivity().runOnUiThread { applyVoiceFloorState(null) }
        }

        override fun onMemberJoined(userId: String) {
            requireActivity().runOnUiThread {
                // Duplicate joins are ignored, so each id appears once.
                if (userId !in voiceCurrentRoster) voiceCurrentRoster = voiceCurrentRoster + userId
                renderVoiceParticipantsRow()
            }
        }

        override fun onMemberLeft(userId: String) {
            requireActivity().runOnUiThread {
                // List minus removes only the first occurrence of the id.
                voiceCurrentRoster = voiceCurrentRoster - userId
                renderVoiceParticipantsRow()
            }
        }

        override fun onConnectionStateChanged(connected: Boolean) {
            requireActivity().runOnUiThread {
                // Dims the button to 40% while disconnected; it stays touchable.
                voiceTransmitButton.alpha = if (connected) 1f else 0.4f
            }
        }

        override fun onDisconnected(reason: String) {}
        override fun onUpgradeRequired(reason: String) {
            requireActivity().runOnUiThread {
                // Checks isAdded inside the posted block, since the fragment may detach before it
                // runs.
                if (isAdded) PremiumUpgradeDialog.show(this@CircleMapFragment, reason)
            }
        }
        override fun onFloorRequestFailed(reason: String) {
            // Resets the button and sends releaseFloor, undoing the optimistic transmit state.
            requireActivity().runOnUiThread { voiceEndLocalTransmit() }
        }
    }

    /**
     * The row is rebuilt from scratch on each call, so it always reflects voiceCurrentRoster and
     * the current names.
     */
    private fun renderVoiceParticipantsRow() {
        if (!isAdded) return
        voiceParticipantsRow.removeAllViews()
        // An empty roster hides the strip entirely.
        voiceParticipantsScroll.visibility = if (voiceCurrentRoster.isEmpty()) View.GONE else View.VISIBLE

        val density = resources.displayMetrics.density
        voiceCurrentRoster.forEachIndexed { index, userId ->
            if (index > 0) {
                val gap = View(requireContext())
                // A 12 dp wide, 1 px tall spacer goes between cells, never before the first.
                gap.layoutParams = LinearLayout.LayoutParams((12 * density).toInt(), 1)
                voiceParticipantsRow.addView(gap)
            }

            val cell = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }

            // A 10 dp dot in the same sender color as that member's map marker and legend bullet.
            val dotSizePx = (10 * density).toInt()
            val dot = View(requireContext())
            val dotLp = LinearLayout.LayoutParams(dotSizePx, dotSizePx).apply {
                marginEnd = (6 * density).toInt()
            }
            dot.layoutParams = dotLp
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(CircleColors.colorForSender(userId))
            }
            cell.addView(dot)

            val nameLabel = TextView(requireContext()).apply {
                // The local user's own entry gets " (you)" appended.
                text = voiceDisplayNameFor(userId) + if (userId == voiceMyUserId) " (you)" else ""
                textSize = 13f
                setTextColor(Color.parseColor("#1B1B1B"))
            }
            cell.addView(nameLabel)

            voiceParticipantsRow.addView(cell)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwarded so the MapView can release memory with the host.
        mapView.onLowMemory()
    }

    /**
     * Format an ISO-8601 UTC `recordedAt` as device-local HH:mm. Returns empty
     * string on any parse surprise so the marker still renders (just without
     * the time).
     */
    private fun formatFixTime(recordedAt: String?): String {
        // take(19) keeps "yyyy-MM-ddTHH:mm:ss" and drops fractional seconds and any zone suffix,
        // which are then read as UTC; a parse failure returns "".
        if (recordedAt.isNullOrBlank()) return ""
        val parsed = runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(recordedAt.take(19))
        }.getOrNull() ?: return ""
        // The second formatter uses the device's default time zone, so 14:05 UTC shows as 16:05 on
        // a device at UTC+2.
        return SimpleDateFormat("HH:mm", Locale.US).format(Date(parsed.time))
    }

    companion object {
        private const val ARG_CIRCLE_ID = "circleId"
        private const val ARG_CIRCLE_NAME = "circleName"
        private const val ARG_CAME_FROM_GROUP_VOICE = "cameFromGroupVoice"

        // Delay between location polls.
        private const val POLL_INTERVAL_MS = 30_000L

        /**
         * The only way to set the arguments that onCreate reads; cameFromGroupVoice decides
         * whether Back can reopen the voice dialog.
         */
        fun newInstance(
            circleId: String,
            circleName: String,
            cameFromGroupVoice: Boolean = false,
        ): CircleMapFragment = CircleMapFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CIRCLE_ID, circleId)
                putString(ARG_CIRCLE_NAME, circleName)
                putBoolean(ARG_CAME_FROM_GROUP_VOICE, cameFromGroupVoice)
            }
        }
    }
}
