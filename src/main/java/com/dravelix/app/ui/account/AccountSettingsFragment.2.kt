/*
 * Builds the account settings screen by binding its views once in onViewCreated and wiring each
 * control to its own save path. Most toggles and sliders write to sessionManager or a preference
 * object first, then send the same value to the server in a coroutine whose failure is swallowed
 * by runCatching, so the local choice stands even when the network call fails. Initial state is
 * always assigned before a listener is attached, so opening the screen writes nothing back. The
 * ringtone spinner shares one-shot state with the rest of the class through
 * suppressRingtoneSpinnerCallback and an index offset into ringtonePresets.
 */
package com.dravelix.app.ui.account

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.domain.TtsSpeedPref
import com.dravelix.app.domain.VoiceSourcePref
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.RingtonePreset
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.BalanceGate
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.UiExperiments
import com.dravelix.app.ui.common.capWidthTo
import com.dravelix.app.util.AudioPermissionHelper
import com.dravelix.app.util.LocationPermissionHelper
import kotlinx.coroutines.launch

class AccountSettingsFragment : Fragment() {

    private lateinit var pickAudioLauncher: ActivityResultLauncher<String>
    // Holds the location switch while the location permission dialog is showing —
    // null means no pending permission request. Reset to null once the permission
    // result arrives.
    private var pendingLocationSwitch: Switch? = null

    private lateinit var countrySpinner: Spinner
    private lateinit var languageSpinner: Spinner
    private lateinit var languageFlag: ImageView
    private lateinit var speakerStatusText: TextView
    private lateinit var ringtoneStatusText: TextView
    private lateinit var ringtonePresetSpinner: Spinner
    private lateinit var ringtoneVolumeSeekBar: SeekBar
    private lateinit var ringtoneVolumeLabel: TextView
    private lateinit var vibrateOnCallSwitch: Switch
    private lateinit var emailInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var connecterIdText: TextView
    private lateinit var tariffPlanText: TextView
    private lateinit var deviceRecognizedCheck: View
    private lateinit var avatarImage: ImageView
    private lateinit var balanceText: TextView
    private lateinit var cameraPermissionSwitch: Switch
    private lateinit var micPermissionSwitch: Switch
    private lateinit var locationPermissionSwitch: Switch
    private lateinit var backgroundLocationPermissionSwitch: Switch
    private lateinit var contactsPermissionSwitch: Switch
    private lateinit var notificationsPermissionSwitch: Switch
    private lateinit var overlayPermissionSwitch: Switch
    private lateinit var locationShareBanner: View
    private lateinit var audioPermissionHelper: AudioPermissionHelper
    private lateinit var locationPermissionHelper: LocationPermissionHelper
    /**
     * Backs the ringtone spinner from its second row on, so spinner position p maps to
     * ringtonePresets[p - 1]; an empty list means no row can select a preset.
     */
    private var ringtonePresets: List<RingtonePreset> = emptyList()
    /**
     * One-shot flag: when true, the next spinner selection callback only clears it and returns, so
     * a selection made by code does not apply a preset.
     */
    private var suppressRingtoneSpinnerCallback = false

    companion object {
        /**
         * Create the settings fragment. When [openInviteDialog] is true, the
         * "Invite a user" dialog is opened as soon as the view has been created.
         */
        fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment =
            AccountSettingsFragment().apply {
                // The key must match the one read at the end of onViewCreated; a fragment created
                // without newInstance has no arguments, and the invite dialog then stays closed.
                arguments = Bundle().apply { putBoolean("arg_open_invite_dialog", openInviteDialog) }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Configures the client with the auth token before any API call below runs; with no token,
        // configuration is skipped.
        sessionManager.authToken?.let { RetrofitClient.configure(it) }
        // Both helpers are created before the switches are bound, and their callbacks read
        // lateinit switches assigned further down, so a result must not arrive before this method
        // finishes.
        audioPermissionHelper = AudioPermissionHelper(this) { granted ->
            handlePermissionRequestResult(micPermissionSwitch, Manifest.permission.RECORD_AUDIO, "Microphone", granted)
        }
        // When the location permission is denied, undo the toggle of the pending
        // switch; either way the hand-off in [pendingLocationSwitch] is cleared.
        locationPermissionHelper = LocationPermissionHelper(this) { hasPermission ->
            if (!hasPermission) {
                // The safe call makes a result with no pending switch a no-op.
                pendingLocationSwitch?.isChecked = false
            }
            pendingLocationSwitch = null
        }

        avatarImage = view.findViewById(R.id.accountAvatarImage)
        deviceRecognizedCheck = view.findViewById(R.id.accountDeviceRecognizedCheck)
        emailInput = view.findViewById(R.id.accountEmailInput)
        connecterIdText = view.findViewById(R.id.accountConnecterIdText)
        // Runs only when a current user id is known; otherwise the id text is left as laid out.
        sessionManager.currentUserId?.let { showConnecterId(it) }
        nameInput = view.findViewById(R.id.accountNameInput)
        countrySpinner = view.findViewById(R.id.accountCountrySpinner)
        languageSpinner = view.findViewById(R.id.accountLanguageSpinner)
        tariffPlanText = view.findViewById(R.id.accountTariffPlanText)
        languageFlag = view.findViewById(R.id.accountLanguageFlag)
        speakerStatusText = view.findViewById(R.id.speakerStatusText)
        ringtoneStatusText = view.findViewById(R.id.ringtoneStatusText)
        ringtonePresetSpinner = view.findViewById(R.id.ringtonePresetSpinner)
        ringtoneVolumeLabel = view.findViewById(R.id.ringtoneVolumeLabel)
        ringtoneVolumeSeekBar = view.findViewById(R.id.ringtoneVolumeSeekBar)
        vibrateOnCallSwitch = view.findViewById(R.id.vibrateOnCallSwitch)
        setupTranslationEngineSwitch(view)
        // EXPERIMENT — flat vs raised chat-row borders. Auto-saves on toggle.
        view.findViewById<Switch>(R.id.groupRowRaisedSwitch).apply {
            // The stored value is assigned before the listener is attached, so this initial
            // assignment does not trigger a write back.
            isChecked = UiExperiments.groupRowRaised(requireContext())
            setOnCheckedChangeListener { _, on ->
                UiExperiments.setGroupRowRaised(requireContext(), on)
            }
        }
        locationShareBanner = view.findViewById(R.id.accountLocationShareBanner)
        balanceText = view.findViewById(R.id.accountBalanceText)
        cameraPermissionSwitch = view.findViewById(R.id.cameraPermissionSwitch)
        micPermissionSwitch = view.findViewById(R.id.micPermissionSwitch)
        locationPermissionSwitch = view.findViewById(R.id.locationPermissionSwitch)
        backgroundLocationPermissionSwitch = view.findViewById(R.id.backgroundLocationPermissionSwitch)
        contactsPermissionSwitch = view.findViewById(R.id.contactsPermissionSwitch)
        notificationsPermissionSwitch = view.findViewById(R.id.notificationsPermissionSwitch)
        overlayPermissionSwitch = view.findViewById(R.id.overlayPermissionSwitch)

        setupPermissionSwitches()
        // TTS playback speed selector. Three buttons, one tap to switch;
        // showSpeed() marks the active button.
        val ttsSpeedCards = listOf(
            "fast2" to view.findViewById<TextView>(R.id.ttsSpeedFast2),
            "fast" to view.findViewById<TextView>(R.id.ttsSpeedFast),
            "slow" to view.findViewById<TextView>(R.id.ttsSpeedSlow)
        )
        // Marks the stored speed on open, before any tap; each tap repeats the call after the new
        // value is stored.
        showSpeed(ttsSpeedCards)
        ttsSpeedCards.forEach { (speed, card) ->
            card.setOnClickListener {
                // The preference is stored before the query is read, so the request that follows
                // comes after the local change; a failed request leaves the local speed in place.
                TtsSpeedPref.set(requireContext(), speed)
                showSpeed(ttsSpeedCards)
                val q = TtsSpeedPref.getQuery()
                viewLifecycleOwner.lifecycleScope.launch {
                    runCatching { RetrofitClient.apiService.setTtsSpeed(q) }
                }
            }
        }
        setupLocalVoice(view)

        // Voice-engine selector — two cards, one tap to switch.
        val voiceCards = listOf(
            "chatgpt" to view.findViewById<TextView>(R.id.voiceSourceChatGpt),
            "android" to view.findViewById<TextView>(R.id.voiceSourceAndroid)
        )
        // Same pattern as the speed cards, but the choice is only stored locally, with no server
        // call.
        showVoiceSource(voiceCards)
        voiceCards.forEach { (source, card) ->
            card.setOnClickListener {
                VoiceSourcePref.set(requireContext(), source)
                showVoiceSource(voiceCards)
            }
        }

        view.findViewById<View>(R.id.accountCloseButton).setOnClickListener {
            // The cast requires the host activity to be MainActivity; any other host throws here.
            UiClick.play(requireContext()); (requireActivity() as MainActivity).showUsersScreen()
        }
        locationShareBanner.setOnClickListener { stopAllLocationSharing() }
        view.findViewById<View>(R.id.accountChangePhotoButton).setOnClickListener { showChangePhotoOptions() }
        view.findViewById<View>(R.id.accountTopUpButton).setOnClickListener {
            // loadOptionsAndProfile is passed as the dialog's callback, so the balance and profile
            // are reloaded from there.
            PremiumUpgradeDialog.show(this, null) { loadOptionsAndProfile() }
        }
        view.findViewById<View>(R.id.uploadRingtoneButton).setOnClickListener { pickAudioLauncher.launch("audio/*") }
        view.findViewById<View>(R.id.accountSaveButton).setOnClickListener { saveProfile() }
        view.findViewById<View>(R.id.accountPhoneVerifyButton).setOnClickListener { onPhoneVerifyClicked() }
        // Called once at setup to set the button's initial state.
        renderPhoneVerifyButton()
        view.findViewById<View>(R.id.accountAppUpdateButton).setOnClickListener { UiClick.play(requireContext()); startAppUpdate() }
        checkForAppUpdate()
        view.findViewById<View>(R.id.openAiSettingsButton).setOnClickListener { (requireActivity() as MainActivity).showAiSettingsScreen() }
        view.findViewById<View>(R.id.locationAccessButton).setOnClickListener { showLocationAccessDialog() }
        view.findViewById<View>(R.id.contactGroupsButton).setOnClickListener { showContactGroupsDialog() }
        view.findViewById<View>(R.id.exportLocationsButton).setOnClickListener { exportLocationHistory() }
        view.findViewById<View>(R.id.accountLogoutButton).setOnClickListener { showLogoutConfirmDialog() }
        // "Force calls over Tor" toggle. Read the persisted state, write back
        // through SessionManager + apply immediately to the live ConnectionTransportManager.
        run {
            val fs = view.findViewById<Switch>(R.id.forceTorCallsSwitch)
            // The persisted state is read before the listener exists, so opening the screen does
            // not run BalanceGate.
            fs.isChecked = sessionManager.getForceTorCalls()
            fs.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Turning it on goes through BalanceGate, which reverts the
                    // toggle when it fails. Turning it off skips the gate.
                    fun stepRevert() { fs.isChecked = false }
                    // stepRevert sets the switch back to false, which fires this listener again
                    // through its else branch and also writes false to sessionManager and the
                    // transport manager.
                    BalanceGate.check(
                        requireContext(), viewLifecycleOwner.lifecycleScope, api,
                        ::stepRevert,
                        {
                            sessionManager.setForceTorCalls(true)
                            // Propagate to the live manager.
                            com.dravelix.app.transport.ConnectionTransportManager.setForceTorMedia(true)
                        }
                    )
                } else {
                    // Turning the switch off stores false and then applies it to the live
                    // transport manager, in the same order as the enable path.
                    sessionManager.setForceTorCalls(false)
                    com.dravelix.app.transport.ConnectionTransportManager.setForceTorMedia(false)
                }
            }
        }
        ringtonePresetSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Consumes the suppression flag so that only one callback is skipped.
                if (suppressRingtoneSpinnerCallback) { suppressRingtoneSpinnerCallback = false; return }
                if (position == 0) return // first row is not a preset
                // Example: position 3 selects ringtonePresets[2]; getOrNull returns null when the
                // list is shorter than that, for example while presets are still empty, and
                // nothing is selected.
                val preset = ringtonePresets.getOrNull(position - 1) ?: return
                selectRingtonePreset(preset)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        // Persist the new value locally, then sync it in the background.
        vibrateOnCallSwitch.setOnCheckedChangeListener { _, isChecked ->
            sessionManager.saveVibrateOnCall(isChecked)
            // Runs in the fragment's lifecycleScope; a failed server update is ignored, and the
            // local value set on the line above stays.
            lifecycleScope.launch { runCatching { api.updateVibrateOnCall(isChecked) } }
        }
        // Mic-gain control: percent of the user's own mic level transmitted to
        // the peer, stored through SessionManager.
        val micGainLabel = view.findViewById<TextView>(R.id.micGainSettingLabel)
        val micGainBar = view.findViewById<SeekBar>(R.id.micGainSettingSeekBar)
        // Progress is set before the listener is attached, so the label is filled by hand on the
        // next line; a stored 75 shows as "75%".
        micGainBar.progress = sessionManager.getMicGainPercent()
        micGainLabel.text = "${micGainBar.progress}%"
        micGainBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only the label follows the drag; nothing is saved while the thumb moves.
                micGainLabel.text = "$progress%"
            }
            override fun onStartTrackingTouch(sb: SeekBar?) {}
            override fun onStopTrackingTouch(sb: SeekBar?) {
                // Saves once, when the drag ends, rather than on every progress step; a null
                // SeekBar skips the save.
                val percent = sb?.progress ?: return
                sessionManager.saveMicGainPercent(percent)
            }
        })
        ringtoneVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) { ringtoneVolumeLabel.text = "$progress%" }
            override fun onStartTrackingTouch(sb: SeekBar?) {}
            // Same save-on-release pattern as mic gain, with an extra server sync whose failure is
            // swallowed.
            override fun onStopTrackingTouch(sb: SeekBar?) {
                val pct = sb?.progress ?: return
                sessionManager.saveRingtoneVolumePercent(pct)
                lifecycleScope.launch { runCatching { api.updateRingtoneVolume(pct) } }
            }
        })
        languageSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Fires for every selection, including the one made when the spinner is first
                // filled, so the flag follows the selected position.
                updateLanguageFlag(position)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        // A fixed label; no device lookup happens here.
        speakerStatusText.text = "Default device"
        // Cap the content column at 800px and the main buttons at 600px.
        capWidthTo(view.findViewById<View>(R.id.accountContentColumn), 800f)
        intArrayOf(
            R.id.openAiSettingsButton, R.id.locationAccessButton, R.id.contactGroupsButton,
            R.id.accountSaveButton, R.id.exportLocationsButton, R.id.accountLogoutButton
        ).forEach { id -> view.findViewById<View>(id)?.let { capWidthTo(it, 600f) } }
        // Fills the form from the local cache before the server load starts.
        prefillFromLocalCache()
        loadOptionsAndProfile()
        refreshLocationShareBanner()
        // Server-ID — fetched live from the server config, never cached.
        // Show only the digits of the id; fall back to the raw id when it has
        // none. "?" on any failure.
        val serverIdText = view.findViewById<TextView>(R.id.accountServerIdText)
        lifecycleScope.launch {
            // Any exception, a non-successful response or a null body all end as null, which
            // becomes "?" below.
            val serverId = runCatching { api.getServerConfig() }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()?.serverId
            // Example: "srv-042" shows "042"; "abc" has no digits, so the filter gives an empty
            // string and the raw "abc" is shown.
            val id = serverId?.let { raw -> raw.filter { it.isDigit() }.ifEmpty { raw } } ?: "?"
            // The request can finish after the fragment is detached, so the text is written only
            // while it is still added.
            if (isAdded) serverIdText.text = id
        }
        // Open the invite dialog right away when requested.
        if (arguments?.getBoolean("arg_open_invite_dialog") == true) showInviteExternalUserDialog()
    }
}
