package com.dravelix.app.ui.circle

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.groupvoice.GroupVoiceFloor
import com.dravelix.app.domain.groupvoice.GroupVoiceListener
import com.dravelix.app.domain.groupvoice.GroupVoiceMemberNameCache
import com.dravelix.app.domain.groupvoice.GroupVoicePrefs
import com.dravelix.app.domain.groupvoice.GroupVoiceSubtitleHistory
import com.dravelix.app.domain.groupvoice.GroupVoiceSubtitleRecognizer
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.service.GroupVoiceForegroundService
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.capWidthToAppColumn
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Walkie-talkie style dialog for a circle's simplex group voice: member roster,
 * push-to-talk button, speaker toggle, output volume, subtitles and an exit
 * confirmation.
 *
 * The voice session lives in [GroupVoiceForegroundService], which this dialog
 * starts and binds to, so it keeps running when the dialog is minimized to the
 * circle map (see the Minimize-to-map button, which calls
 * [MainActivity.showCircleMapScreen]).
 */
class GroupVoiceDialogFragment : DialogFragment() {

    private val api: ApiService by lazy { RetrofitClient.create() }
    /**
     * This is lazy because it needs a context. It is first used in onCreateDialog.
     */
    private val sessionManager: SessionManager by lazy { SessionManager(requireContext()) }

    private lateinit var statusText: TextView
    private lateinit var transmitButton: View
    private lateinit var speakerButton: ImageButton
    private lateinit var memberList: LinearLayout
    private lateinit var subtitlesSection: View

    /** Foreground service that owns the real voice session (see class doc). */
    private var serviceBinder: GroupVoiceForegroundService.LocalBinder? = null
    private var bound = false
    private var minimizing = false

    private var circleId = ""
    private var circleName = ""
    private var speakerOn = true
    private var myUserId: String? = null
    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneOn: Boolean? = null

    /** TextViews keyed by member user_id, so the roster labels can be refreshed. */
    private val memberLabels = mutableMapOf<String, TextView>()
    /** Member rows themselves, for the speaking-row highlight. */
    private val memberRows = mutableMapOf<String, LinearLayout>()
    /** Display names keyed by user_id, filled from the circle's member list. */
    private val memberDisplayNames = mutableMapOf<String, String>()
    private var currentSpeakerId: String? = null

    private val transmitActiveDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#C62828"))
    }
    /**
     * This is lazy because requireContext() is unavailable when the fragment is constructed.
     */
    private val receivingActiveDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(requireContext(), R.drawable.circle_button_darkgreen_convex)
    }
    private var transmitNormalDrawable: Drawable? = null

    /** Persisted; defaults to on. */
    private var noiseSuppressionEnabled: Boolean = true

    /** Applies the output volume percentage to the service gain and the voice-call stream. */
    private var volumeSeekBar: SeekBar? = null
    private var applyVolume: ((Int) -> Unit)? = null

    /**
     * The dialog's inflated view, kept non-null only while the dialog is
     * actually on screen - see [onDismiss].
     */
    private var contentView: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Not cancelable: leaving goes through the exit confirmation.
        isCancelable = false
        // A missing argument becomes an empty string, not null.
        circleId = arguments?.getString(ARG_CIRCLE_ID).orEmpty()
        circleName = arguments?.getString(ARG_CIRCLE_NAME).orEmpty()
        myUserId = sessionManager.getCurrentUserId()
        noiseSuppressionEnabled = GroupVoicePrefs.isNoiseSuppressionEnabled(requireContext())

        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_group_voice, null)
        // Kept non-null only while the dialog is on screen - see onDismiss.
        contentView = view

        val dialog = Dialog(requireContext())
        dialog.setContentView(view)
        // A transparent window lets the layout's own background shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Not cancelable by outside-touch/back either - same reasoning as
        // isCancelable above.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        view.findViewById<TextView>(R.id.groupVoiceTitle).text = "GROUP: $circleName"
        statusText = view.findViewById(R.id.groupVoiceStatus)
        transmitButton = view.findViewById(R.id.groupVoiceTransmitButton)
        speakerButton = view.findViewById(R.id.groupVoiceSpeakerButton)
        memberList = view.findViewById(R.id.groupVoiceMemberList)

        subtitlesSection = view.findViewById(R.id.groupVoiceSubtitlesSection)
        updateSubtitlesSectionVisibility()

        view.findViewById<View>(R.id.groupVoiceCloseButton).setOnClickListener {
            confirmExit()
        }

        view.findViewById<View>(R.id.groupVoiceMinimizeToMapButton).setOnClickListener {
            // This flag must be set before dismiss(). onDismiss reads it to decide whether to call
            // leave and restore audio, and a minimize skips both.
            minimizing = true
            dismiss()
            // The activity and names are captured before the post, so the posted block reads no
            // state from the dismissed fragment.
            val activity = requireActivity()
            val circleIdSnapshot = circleId
            val circleNameSnapshot = circleName
            // Open the map screen once this dialog has been dismissed.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                (activity as MainActivity).showCircleMapScreen(
                    circleIdSnapshot,
                    circleNameSnapshot,
                    true,
                )
            }
        }

        view.findViewById<TextView>(R.id.groupVoiceProtocolText).text =
            "Protocol: Tier 5 (WS relay)"

        // Remember what audio state to restore on dismiss.
        val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // This is captured before any speaker change, so onDismiss restores the state from before
        // the dialog opened.
        previousAudioMode = audioManager?.mode
        @Suppress("DEPRECATION")
        previousSpeakerphoneOn = audioManager?.isSpeakerphoneOn
        // Speaker starts on. With no binder yet, this sets only the flag and icon, and
        // onServiceConnected forwards it.
        applySpeakerState(true)

        speakerButton.setOnClickListener {
            applySpeakerState(!speakerOn)
        }

        loadMemberNames()

        // Output volume slider: drives the service's playback gain and the
        // voice-call stream volume live while the slider moves.
        val volumeSb = view.findViewById<SeekBar>(R.id.groupVoiceOutputVolumeSeekBar)
        val volumeLabel = view.findViewById<TextView>(R.id.groupVoiceOutputVolumeValueText)
        applyVolume = { pct ->
            volumeLabel.text = "$pct%"
            val gain = pct / 100.0
            // Raise the decoded remote-voice level in the service...
            serviceBinder?.service?.setPlaybackGain(gain)
            // ...and set the voice-call stream, reaching its max at 100%.
            val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val max = am?.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            if (am != null && max != null) {
                am.setStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    (max * gain.coerceAtMost(1.0)).toInt().coerceIn(0, max),
                    0,
                )
            }
        }
        volumeSeekBar = volumeSb
        volumeSb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from code (the saved value at open, and the service value in
                // onServiceConnected) is always followed by an explicit applyVolume call. Skipping
                // non-user changes here keeps the volume from being applied twice.
                if (fromUser) applyVolume?.invoke(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        val savedPct = GroupVoicePrefs.getPlaybackGainPercent(requireContext())
        volumeSb.progress = savedPct
        // The service is not bound yet, so this sets only the label and stream volume. The
        // playback gain reaches the service in onServiceConnected.
        applyVolume?.invoke(savedPct)

        loadCircleAvatar()
        // Tapping the avatar opens the settings popup (see showSettingsDialog).
        view.findViewById<View>(R.id.groupVoiceAvatarFrame).setOnClickListener {
            showSettingsDialog()
        }

        // Normal background while idle, red while transmitting.
        transmitNormalDrawable = transmitButton.background
        // Returning true on ACTION_DOWN keeps the gesture, so UP and CANCEL arrive. CANCEL also
        // ends transmit, so a gesture taken over elsewhere does not keep the floor held.
        transmitButton.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    beginLocalTransmit()
                    v.performClick()
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    endLocalTransmit()
                    true
                }

                else -> false
            }
        }

        // Volume-up acts as a hardware push-to-talk key.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                return@setOnKeyListener false
            }
            // Every volume-up event is consumed, including key repeats and other actions, so the
            // key never changes the system volume while it acts as push-to-talk.
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Holding the key sends repeated ACTION_DOWN events. Only the first one asks
                    // for the floor.
                    if (event.repeatCount == 0) {
                        beginLocalTransmit()
                    }
                    true
                }

                KeyEvent.ACTION_UP -> {
                    endLocalTransmit()
                    true
                }

                else -> true
            }
        }

        startAndBindService()

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The width cap runs in onStart, when the dialog window exists.
        dialog?.capWidthToAppColumn(requireContext())
    }

    /** Shows the transmit state and asks the service for the floor. */
    private fun beginLocalTransmit() {
        Log.d(TAG, "PTT DOWN")
        transmitButton.background = transmitActiveDrawable
        (transmitButton as? TextView)?.let {
            it.setTextColor(Color.WHITE)
            it.text = "TRANSMIT"
        }
        serviceBinder?.service?.requestFloor("ptt")
    }

    /** Restores the idle button and releases the floor. */
    private fun endLocalTransmit() {
        Log.d(TAG, "PTT UP")
        transmitButton.background = transmitNormalDrawable
        (transmitButton as? TextView)?.let {
            it.setTextColor(Color.parseColor("#1B4D1E"))
            it.text = "RECEIVING"
        }
        serviceBinder?.service?.releaseFloor()
    }

    private fun startAndBindService() {
        val baseUrl = RetrofitClient.baseUrl()
        // With no auth token, nothing is started or bound. bound stays false, so onDismiss skips
        // the unbind.
        val token = sessionManager.getAuthToken() ?: return

        statusText.text = "Connecting..."
        // Started explicitly so the session survives the dialog being
        // minimized, not only while it is bound.
        GroupVoiceForegroundService.start(requireContext(), baseUrl, token, circleId, circleName, myUserId)
        // Holds the bindService result, and onDismiss unbinds only when it is true.
        bound = requireContext().bindService(
            Intent(requireContext(), GroupVoiceForegroundService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE,
        )
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type is ignored, and serviceBinder stays null.
            val binder = service as? GroupVoiceForegroundService.LocalBinder ?: return
            serviceBinder = binder
            binder.service.attachUi(uiListener)
            // Apply the current speaker/earpiece choice once the service is available.
            binder.service.setSpeakerphoneOn(speakerOn)
            updateSubtitlesSectionVisibility()
            // Sync the slider with the service's current output gain.
            val pct = binder.service.getPlaybackGainPercent()
            volumeSeekBar?.progress = pct
            applyVolume?.invoke(pct)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBinder = null
        }
    }

    /**
     * This is built once as a property so the same instance is passed to attachUi and later to
     * detachUi.
     */
    private val uiListener: GroupVoiceListener = buildUiListener()

    private fun buildUiListener(): GroupVoiceListener = object : GroupVoiceListener {
        // Listener callbacks can arrive off the main thread, so each one hops to the UI thread
        // before touching views.
        override fun onJoined(roster: List<String>, floor: GroupVoiceFloor?) = requireActivity().runOnUiThread {
            renderRoster(roster)
            applyFloorState(floor?.userId)
            // This replaces the status text that applyFloorState just set with the join-specific
            // wording.
            statusText.text = if (floor == null) {
                "Listening - nobody is speaking"
            } else {
                "Listening - ${displayNameFor(floor.userId)} is speaking"
            }
        }

        override fun onFloorGranted(floor: GroupVoiceFloor) = requireActivity().runOnUiThread {
            applyFloorState(floor.userId)
        }

        // Any release clears the floor display, whichever userId is passed.
        override fun onFloorReleased(userId: String?) = requireActivity().runOnUiThread {
            applyFloorState(null)
        }

        override fun onFloorRequestDenied(currentSpeakerId: String?) = requireActivity().runOnUiThread {
            statusText.text = "Someone else is already speaking"
        }

        override fun onMemberJoined(userId: String) = requireActivity().runOnUiThread {
            addMemberRowIfMissing(userId)
        }

        override fun onMemberLeft(userId: String) = requireActivity().runOnUiThread {
            memberRows.remove(userId)?.let { memberList.removeView(it) }
        }

        override fun onUpgradeRequired(reason: String) = requireActivity().runOnUiThread {
            statusText.text = "The radio here needs Premium"
            // The upgrade dialog is shown only while this fragment is still attached.
            if (isAdded) {
                PremiumUpgradeDialog.show(this@GroupVoiceDialogFragment, reason)
            }
        }

        override fun onDisconnected(reason: String) = requireActivity().runOnUiThread {
            statusText.text = "Disconnected: $reason"
        }

        override fun onConnectionStateChanged(connected: Boolean) = requireActivity().runOnUiThread {
            // The transmit button is dimmed while the connection is down.
            transmitButton.alpha = if (connected) 1f else 0.4f
        }

        override fun onFloorRequestFailed(reason: String) = requireActivity().runOnUiThread {
            // Undo the optimistic TRANSMIT UI that beginLocalTransmit() already
            // showed rather than leaving a stuck red button.
            endLocalTransmit()
            // Only "timeout" gets its own message. Every other reason is shown as not connected.
            val msg = if (reason == "timeout") {
                "No response from server - check your connection"
            } else {
                "Not connected - can't transmit"
            }
            statusText.text = msg
            android.widget.Toast.makeText(requireContext(), msg, android.widget.Toast.LENGTH_SHORT).show()
        }

        override fun onSubtitle(speakerId: String, text: String, atMillis: Long) = requireActivity().runOnUiThread {
            addSubtitleRow(speakerId, text, atMillis)
        }
    }

    private fun updateSubtitlesSectionVisibility() {
        // The service's value wins once bound. Before that, the persisted pref decides.
        val visible = serviceBinder?.service?.isSubtitlesEnabled()
            ?: GroupVoicePrefs.isSubtitlesEnabled(requireContext())
        subtitlesSection.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Rebuilds the subtitle feed from the persisted history - see [addSubtitleRow]. */
    private fun loadPersistedSubtitleHistory() {
        val persisted = GroupVoiceSubtitleHistory.getRecent(requireContext(), circleId)
        for (entry in persisted) {
            addSubtitleRow(entry.speakerId, entry.text, entry.atMillis)
        }
    }

    private fun addSubtitleRow(speakerId: String, text: String, atMillis: Long) {
        // contentView is null after onDismiss, so subtitles that arrive late are dropped.
        val root = contentView ?: return
        val list = root.findViewById<LinearLayout>(R.id.groupVoiceSubtitlesList)
        // First real row replaces the empty-state placeholder.
        root.findViewById<View>(R.id.groupVoiceSubtitlesEmptyText)?.let { list.removeView(it) }

        val density = resources.displayMetrics.density
        val bubbleColor = CircleColors.colorForSender(speakerId)
        val bubble = TextView(requireContext()).apply {
            this.text = text
            textSize = 13f
            maxWidth = (260 * density).toInt()
            setPadding((10 * density).toInt(), (8 * density).toInt(), (10 * density).toInt(), (8 * density).toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12 * density
                setColor(bubbleColor)
            }
            setTextColor(CircleColors.contrastTextColor(bubbleColor))
        }
        val stamp = TextView(requireContext()).apply {
            this.text = "${displayNameFor(speakerId)} · ${formatSubtitleTime(atMillis)}"
            textSize = 10f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#999999"))
            setPadding(0, (2 * density).toInt(), 0, 0)
        }
        // Bubble + timestamp in a single vertical block.
        val block = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            val p = (3 * density).toInt()
            setPadding(0, p, 0, p)
            addView(bubble)
            addView(stamp)
        }
        // Newest goes on top; the oldest rows are dropped past the limit.
        list.addView(block, 0)

        // Rows are inserted at index 0, so the last child is always the oldest. With 30 rows,
        // adding a 31st removes the bottom one.
        while (list.childCount > MAX_SUBTITLE_ROWS) {
            list.removeViewAt(list.childCount - 1)
        }
    }

    /** "HH:mm" for messages from today, "dd.MM HH:mm" otherwise. */
    private fun formatSubtitleTime(atMillis: Long): String {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = atMillis }
        // Year and day-of-year are compared in the default time zone. Dec 31 and Jan 1 differ by
        // year and count as different days.
        val sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        val pattern = if (sameDay) "HH:mm" else "dd.MM HH:mm"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(atMillis))
    }

    /**
     * Shared rendering for a floor change. Three states matter here:
     *  - nobody holds the floor (plain RECEIVING button),
     *  - this device holds the floor ("You are transmitting"),
     *  - somebody *else* holds the floor (green "RECEIVING \n <name>" on
     *    the button itself, plus "Speaking: <name>" in the status line).
     */
    private fun applyFloorState(speakerId: String?) {
        currentSpeakerId = speakerId
        // A null myUserId never matches, so the device then never treats itself as the speaker.
        val iAmSpeaking = speakerId != null && speakerId == myUserId
        // While this device holds the floor, the button keeps what beginLocalTransmit set.
        if (!iAmSpeaking) {
            if (speakerId != null) {
                transmitButton.background = receivingActiveDrawable
                (transmitButton as? TextView)?.let {
                    it.setTextColor(Color.WHITE)
                    it.text = "RECEIVING\n${displayNameFor(speakerId)}"
                }
            } else {
                transmitButton.background = transmitNormalDrawable
                (transmitButton as? TextView)?.let {
                    it.setTextColor(Color.parseColor("#1B4D1E"))
                    it.text = "RECEIVING"
                }
            }
        }
        statusText.text = when {
            iAmSpeaking -> "You are transmitting"
            speakerId != null -> "Speaking: ${displayNameFor(speakerId)}"
            else -> "Listening - nobody is speaking"
        }
        highlightSpeakingRow(speakerId)
    }

    /**
     * Missing or blank names fall back to the first 8 characters of the id.
     */
    private fun displayNameFor(userId: String): String =
        memberDisplayNames[userId]?.takeIf { it.isNotBlank() } ?: userId.take(8)

    /**
     * Pulls names for the roster rows from the circle's member listing.
     * Rows added before this returns are updated in place afterwards - failure
     * just leaves short ids. Cached process-wide ([GroupVoiceMemberNameCache])
     * so reopening the dialog shows names right away.
     */
    private fun loadMemberNames() {
        // Cached names fill the labels at once, before the network call returns.
        memberDisplayNames.putAll(GroupVoiceMemberNameCache.get(circleId))
        lifecycleScope.launch {
            // An exception or a non-success response gives an empty list, which leaves the cached
            // names in place.
            val members = runCatching { api.getCircleMembers(circleId) }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            // The fragment may have been dismissed during the request.
            if (!isAdded) return@launch
            for (m in members) {
                val name = m.displayName ?: m.userId.take(8)
                memberDisplayNames[m.userId] = name
            }
            GroupVoiceMemberNameCache.put(circleId, memberDisplayNames.toMap())
            // Rows added before the names arrived are relabelled here.
            for (userId in memberRows.keys) {
                memberLabels[userId]?.text = labelTextFor(userId)
            }
            // Re-renders the floor so the button and status show names instead of short ids.
            applyFloorState(currentSpeakerId)
            // History is loaded after the names, so timestamps use display names. This runs even
            // when the request failed.
            loadPersistedSubtitleHistory()
        }
    }

    /** Looks up this circle's avatar and loads it via ContactUiUtils.loadAvatarInto. */
    private fun loadCircleAvatar() {
        lifecycleScope.launch {
            val circles = runCatching { api.getCircles() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body().orEmpty()
            val circle = circles.firstOrNull { it.id == circleId }
            // A null contentView means the dialog was dismissed while the request was running.
            val root = contentView ?: return@launch
            if (!isAdded) return@launch
            val url = circle?.avatarUrl
            if (!url.isNullOrBlank()) {
                val placeholder = root.findViewById<TextView>(R.id.groupVoiceAvatarPlaceholder)
                val image = root.findViewById<ImageView>(R.id.groupVoiceAvatarImage)
                placeholder.visibility = View.GONE
                image.visibility = View.VISIBLE
                // The isAdded lambda lets the loader check attachment when the image arrives, not
                // only now.
                ContactUiUtils.loadAvatarInto(lifecycleScope, resources, { isAdded }, image, url)
            }
        }
    }

    /**
     * Settings popup: member list, noise suppression, subtitles and
     * subtitle posting to chat.
     */
    private fun showSettingsDialog() {
        val menuView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_group_voice_settings, null)
        val settingsDialog = Dialog(requireContext())
        settingsDialog.setContentView(menuView)
        settingsDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val memberListLayout = menuView.findViewById<LinearLayout>(R.id.groupVoiceSettingsMemberList)
        // This is a snapshot of the roster when the popup opens. It is not refreshed while the
        // popup is shown.
        for (userId in memberRows.keys) {
            memberListLayout.addView(TextView(requireContext()).apply {
                text = labelTextFor(userId)
                textSize = 14f
                setTextColor(Color.parseColor("#333333"))
                setPadding(0, (4 * resources.displayMetrics.density).toInt(),
                    0, (4 * resources.displayMetrics.density).toInt())
            })
        }

        menuView.findViewById<SwitchCompat>(R.id.groupVoiceSettingsNoiseSuppressionSwitch).apply {
            isChecked = noiseSuppressionEnabled
            setOnCheckedChangeListener { _, checked ->
                noiseSuppressionEnabled = checked
                GroupVoicePrefs.setNoiseSuppressionEnabled(requireContext(), checked)
                serviceBinder?.service?.setNoiseSuppressionEnabled(checked)
            }
        }

        menuView.findViewById<SwitchCompat>(R.id.groupVoiceSettingsSubtitlesSwitch).apply {
            // The service's answer is preferred. The recognizer check is used when no service is
            // bound.
            val supported = serviceBinder?.service?.isSubtitlesSupported
                ?: GroupVoiceSubtitleRecognizer.isSupported(requireContext())
            if (supported) {
                isChecked = GroupVoicePrefs.isSubtitlesEnabled(requireContext())
                // When a service is bound, only the service is told. Prefs are written directly
                // only when no service is bound.
                setOnCheckedChangeListener { _, checked ->
                    serviceBinder?.service?.setSubtitlesEnabled(checked)
                        ?: GroupVoicePrefs.setSubtitlesEnabled(requireContext(), checked)
                    updateSubtitlesSectionVisibility()
                }
            } else {
                isChecked = false
                isEnabled = false
                menuView.findViewById<TextView>(R.id.groupVoiceSettingsSubtitlesUnsupportedText)
                    .visibility = View.VISIBLE
            }
        }

        // This uses the same split as the subtitles switch: the service when bound, otherwise
        // prefs directly.
        menuView.findViewById<SwitchCompat>(R.id.groupVoiceSettingsSubtitlesPostToChatSwitch).apply {
            isChecked = GroupVoicePrefs.isSubtitlesPostToChatEnabled(requireContext())
            setOnCheckedChangeListener { _, checked ->
                serviceBinder?.service?.setSubtitlesPostToChatEnabled(checked)
                    ?: GroupVoicePrefs.setSubtitlesPostToChatEnabled(requireContext(), checked)
            }
        }

        menuView.findViewById<View>(R.id.groupVoiceSettingsCloseButton).setOnClickListener {
            settingsDialog.dismiss()
        }

        settingsDialog.show()
        // The cap is applied after show(), once the window is laid out.
        settingsDialog.capWidthToAppColumn(requireContext())
    }

    private fun labelTextFor(userId: String): String {
        val name = displayNameFor(userId)
        // With a null myUserId, no label gets "(you)".
        return if (userId == myUserId) "$name (you)" else name
    }

    /** Switches between loudspeaker and earpiece and updates the toggle icon. */
    private fun applySpeakerState(enabled: Boolean) {
        speakerOn = enabled
        // Routed through the service; if it isn't bound yet, the choice is
        // applied in onServiceConnected.
        serviceBinder?.service?.setSpeakerphoneOn(enabled)
        speakerButton.setImageResource(
            if (enabled) R.drawable.ic_speaker else R.drawable.ic_phone,
        )
    }

    private fun renderRoster(roster: List<String>) {
        memberList.removeAllViews()
        memberRows.clear()
        memberLabels.clear()
        for (userId in roster) {
            addMemberRowIfMissing(userId)
        }
    }

    private fun addMemberRowIfMissing(userId: String) {
        // onMemberJoined may repeat a userId that renderRoster already added. Only one row per id
        // is kept.
        if (userId in memberRows) return
        val density = resources.displayMetrics.density
        val row = LinearLayout(requireContext()).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val pad = (6 * density).toInt()
            setPadding(0, pad, 0, pad)
        }
        val dotSize = (12 * density).toInt()
        val dot = View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                marginEnd = (8 * density).toInt()
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // This uses the same sender color as that user's subtitle bubbles.
                setColor(CircleColors.colorForSender(userId))
            }
        }
        val label = TextView(requireContext()).apply {
            text = labelTextFor(userId)
            textSize = 13f
            setTextColor(Color.parseColor("#1B1B1B"))
        }
        row.addView(dot)
        row.addView(label)
        memberList.addView(row)
        memberRows[userId] = row
        memberLabels[userId] = label
    }

    /** Tints the row belonging to the current speaker; auto-reverts on next update. */
    private fun highlightSpeakingRow(speakerId: String?) {
        // Every row is reset on each call, so the previous speaker's tint clears.
        for ((userId, row) in memberRows) {
            row.setBackgroundColor(
                if (userId == speakerId) Color.parseColor("#E8F5E9") else Color.TRANSPARENT,
            )
        }
    }

    private fun confirmExit() {
        val confirmLayout = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_group_voice_exit_confirm, null)
        val subtitle = confirmLayout.findViewById<TextView>(R.id.groupVoiceExitConfirmMessage)
        subtitle.text = "You will stop receiving and transmitting for $circleName's simplex voice."

        val confirmDialog = AlertDialog.Builder(requireContext())
            .setView(confirmLayout)
            .create()
        confirmDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        confirmLayout.findViewById<View>(R.id.groupVoiceExitConfirmCancelButton)
            .setOnClickListener { confirmDialog.dismiss() }
        confirmLayout.findViewById<View>(R.id.groupVoiceExitConfirmExitButton)
            .setOnClickListener {
                // The actual teardown happens in onDismiss; this just brings
                // the circle chat screen back once the dialog is gone.
                confirmDialog.dismiss()
                // This is nullable because the dialog may already be detached. The as? cast below
                // skips the screen change when there is no MainActivity.
                val activity = getActivity()
                val circleIdSnapshot = circleId
                val circleNameSnapshot = circleName
                // minimizing stays false on this path, so onDismiss calls leave and restores
                // audio.
                dismiss()
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    (activity as? MainActivity)?.showCircleChatScreen(
                        circleIdSnapshot,
                        circleNameSnapshot,
                    )
                }
            }

        confirmDialog.show()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Drop the root-view reference first so late callbacks don't touch
        // the views of a dialog being torn down.
        contentView = null
        // The UI is detached before unbinding, so the service stops calling into this fragment.
        serviceBinder?.service?.detachUi(uiListener)
        // Minimize and a configuration change leave the service alive; a real exit stops it.
        val leaving = !minimizing && activity?.isChangingConfigurations != true
        if (leaving) {
            GroupVoiceForegroundService.leave(requireContext())
        }
        if (bound) {
            // unbindService throws if the connection is not registered. runCatching absorbs that.
            runCatching { requireContext().unbindService(serviceConnection) }
            bound = false
        }
        serviceBinder = null

        // Restore the audio routing saved in onCreateDialog, only when
        // actually leaving, not when minimizing or changing configuration.
        if (leaving) {
            val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Only values that were actually captured are restored. A null saved value leaves that
            // setting unchanged.
            previousSpeakerphoneOn?.let { audioManager?.isSpeakerphoneOn = it }
            previousAudioMode?.let { audioManager?.mode = it }
        }

        super.onDismiss(dialog)
    }

    companion object {
        private const val TAG = "GroupVoiceDialog"

        private const val ARG_CIRCLE_ID = "circleId"
        private const val ARG_CIRCLE_NAME = "circleName"

        /** How many rows the subtitles list keeps before dropping the oldest. */
        private const val MAX_SUBTITLE_ROWS = 30

        /**
         * Arguments go through a Bundle so they survive fragment recreation.
         */
        fun newInstance(circleId: String, circleName: String): GroupVoiceDialogFragment =
            GroupVoiceDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CIRCLE_ID, circleId)
                    putString(ARG_CIRCLE_NAME, circleName)
                }
            }
    }
}
