/*
 * Builds the account settings screen: it caches its views and registers every activity-result
 * launcher while the fragment is being constructed, so picked files, photos, permission answers
 * and update results come back into the upload, permission and update handlers. Several nullable
 * fields (the camera photo URI, the group cover callback) carry state from launching a request to
 * handling its result. The API client and session manager are lazy because both need a context
 * that exists only once the fragment is attached.
 */
/*
 * Builds the account settings screen by binding its views once in onViewCreated and wiring each
 * control to its own save path. Most toggles and sliders write to sessionManager or a preference
 * object first, then send the same value to the server in a coroutine whose failure is swallowed
 * by runCatching, so the local choice stands even when the network call fails. Initial state is
 * always assigned before a listener is attached, so opening the screen writes nothing back. The
 * ringtone spinner shares one-shot state with the rest of the class through
 * suppressRingtoneSpinnerCallback and an index offset into ringtonePresets.
 */
/*
 * Runs the account settings screen. It shows a short form of the user id, a language picker that
 * checks whether this phone has a voice for that language, speed and voice-source chips, and
 * switches for app permissions. The language list is fetched in a coroutine scoped to the view,
 * and the list that fills the spinner is also the one its listener indexes. Each permission switch
 * shows the current grant state and starts the matching request when touched. Results from
 * permission requests and voice checks flow back and set the switch or the status text.
 */
/*
 * Runs an account settings screen. It keeps permission switches in step with the real grant state
 * and sends the user to system Settings whenever the app cannot change a permission itself. It
 * also offers an update, in-app through Play Core or through the store listing, and prefills
 * fields from locally stored session values. onResume re-syncs the switches, the update button and
 * the plan once the views exist, so changes made in Settings while the app was away show up on
 * return. Every dialog builder first checks isAdded, because requireContext throws once the
 * fragment is detached.
 */
/*
 * Loads the account settings screen. Languages, countries and the profile are requested
 * concurrently in the fragment's lifecycle scope. Once they arrive, each spinner gets a leading
 * "-" entry, so list index i sits at spinner position i+1, and the profile then fills the inputs,
 * plan text and call settings. Ringtone presets are fetched by a second request started from the
 * profile step, and each preset is matched to the profile's ringtone URL by exact string
 * comparison.
 */
/*
 * Lets the user manage account settings: change the avatar by camera or gallery, show a flag for
 * the selected language, pick a ringtone preset and hear it once, and export location history as a
 * shared CSV. Network calls run in lifecycleScope coroutines, and the code checks isAdded after
 * suspensions before it touches the context. Selecting a ringtone stores the returned URL,
 * rerenders the presets, caches the file through RingtoneCache, then plays it in the single
 * MediaPlayer held in ringtonePreviewPlayer. The lateinit launchers must be registered before the
 * photo or camera flows run.
 */
/*
 * Lets the user change account settings: it uploads an avatar or ringtone picked by URI as
 * multipart form data, cycles the translation mechanism, and shows the plan ribbon. Uploads and
 * profile saves run in lifecycleScope coroutines and check isAdded before touching the context, so
 * a response that arrives after the fragment detaches shows no toast. The mechanism is derived
 * from two sources: the fast-translation flag kept by sessionManager and the translationEngine
 * field. Engine changes are sent to the server by persistTranslationEngine, which rebuilds the
 * profile from the current name and spinner selections, so those views must be initialized before
 * the selector is tapped.
 */
/*
 * Shows the account's plan and balance, and runs SMS phone verification from a single button.
 * refreshPlanAndBalance loads the plan through PlanGate and then the profile, and writes to the
 * screen only if the fragment is still attached. The phoneVerified and verifiedPhoneNumber fields
 * are changed through applyPhoneVerification, which redraws the button and moves tariffPlanText
 * between two rows. A tap runs onPhoneVerifyClicked, then askPhoneNumber, then sendPhoneCode, then
 * showPhoneCodeDialog. Every dialog is built by buildPhoneDialog and is shown before
 * capWidthToAppColumn is called on it.
 */
/*
 * Lets the user edit and save their profile, turn off location sharing, open contact-group and
 * location-access dialogs, and confirm logout. The name, country and language inputs, together
 * with the loaded country and language lists, feed one profile update request; on success the
 * session's name and language are updated and the app moves to the users screen. Location calls
 * and dialogs keep the sharing banner up to date. Network work runs in lifecycleScope, and each
 * step checks isAdded before touching the UI or context.
 */
/*
 * A settings screen lets the user toggle, per contact, whether their location is shared, and
 * creates, shares and manages invitation links for external guests. Turning a contact's switch on
 * first passes through the location permission helper, starts the foreground location service and
 * asks for a sharing duration; the switch goes back to its old state if the server call fails. The
 * invite dialog keeps the latest invitation id and link in local variables that its create, share,
 * copy and email handlers all read. Its history list reloads after each create, remove or email
 * send, and a sequence counter lets only the newest load draw the list.
 */
/*
 * Builds the invitation parts of the account-settings screen: one row per invitation in a history
 * list, a polled chat dialog for chat-enabled invitations, and time labels derived from each
 * invitation's duration and expiry. It also provides helpers that prompt for a value and open a
 * built link, or copy an invite link to the clipboard. A history row sends its tap either to the
 * chat dialog or to the shared statistics dialog, depending on allowChat. The chat dialog's
 * polling loop and its dismiss listener share one Job, so polling stops when the dialog closes.
 * Every view is inflated from requireContext() and every coroutine runs in lifecycleScope, so
 * these methods must only be called while the fragment is attached.
 */
package com.dravelix.app.ui.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PlanGate
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.data.LocationForegroundService
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.LocalTts
import com.dravelix.app.domain.TtsSpeedPref
import com.dravelix.app.domain.VoiceSourcePref
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.CountryOption
import com.dravelix.app.network.CreateInvitationRequest
import com.dravelix.app.network.InvitationResponse
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.LocationAccessContact
import com.dravelix.app.network.PhoneVerificationSendRequest
import com.dravelix.app.network.PlanResponse
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.RingtonePreset
import com.dravelix.app.network.RingtoneSettingsRequest
import com.dravelix.app.network.SelectRingtoneRequest
import com.dravelix.app.network.SendInvitationEmailRequest
import com.dravelix.app.network.SendInvitationMessageRequest
import com.dravelix.app.network.SetLocationAccessRequest
import com.dravelix.app.network.TtsSpeedRequest
import com.dravelix.app.network.UpdateProfileRequest
import com.dravelix.app.network.extractErrorMessage
import com.dravelix.app.push.RingtoneCache
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.call.CameraPreviewTestDialogFragment
import com.dravelix.app.ui.common.BalanceFormat
import com.dravelix.app.ui.common.BalanceGate
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.UiExperiments
import com.dravelix.app.ui.common.capWidthTo
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.ui.groups.ContactGroupsManageDialog
import com.dravelix.app.util.AudioPermissionHelper
import com.dravelix.app.util.LocationPermissionHelper
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The lateinit switches and helpers must be assigned before setupPermissionSwitches or
 * setupLocalVoice runs, because both read them right away.
 */

// This file holds one section of the AccountSettingsFragment class: the plan and balance refresh,
// the phone verification button, and the dialogs that collect and confirm a phone number.
// The members below are declared in other sections of the class and are used here:
//   fun api: ApiService
//   fun sessionManager: SessionManager
//   fun formatBalance(cents: Long, currency: String): String
//   fun renderPlanRibbon(plan: String, info: PlanResponse)
//   fun startCooldown(ref: Ref.ObjectRef<CountDownTimer>, parts: PhoneDialogParts, i: Int)
//   fun showError(parts: PhoneDialogParts, s: String)
//   class PhoneDialogParts

/**
 * Both flows read results and update views from coroutines on lifecycleScope, and each checks
 * isAdded before touching the context or views once a network call returns.
 */

class AccountSettingsFragment : Fragment(R.layout.fragment_account_settings) {
    /**
     * Created on first use, after the fragment is attached, not at construction.
     */
    internal val api: ApiService by lazy { RetrofitClient.create() }
    /**
     * Lazy because requireContext() throws if the fragment is not yet attached, so the first
     * access must come after attachment.
     */
    internal val sessionManager by lazy { SessionManager(requireContext()) }

    private lateinit var avatarImage: ImageView
    private lateinit var connecterIdText: TextView
    private lateinit var balanceText: TextView
    internal lateinit var tariffPlanText: TextView
    private lateinit var nameInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var languageSpinner: Spinner
    private lateinit var languageFlag: ImageView
    private lateinit var countrySpinner: Spinner
    private lateinit var vibrateOnCallSwitch: Switch
    private lateinit var micPermissionSwitch: Switch
    private lateinit var cameraPermissionSwitch: Switch
    private lateinit var contactsPermissionSwitch: Switch
    private lateinit var locationPermissionSwitch: Switch
    private lateinit var backgroundLocationPermissionSwitch: Switch
    private lateinit var notificationsPermissionSwitch: Switch
    private lateinit var overlayPermissionSwitch: Switch
    private lateinit var ringtonePresetSpinner: Spinner
    private lateinit var ringtoneStatusText: TextView
    private lateinit var speakerStatusText: TextView
    private lateinit var ringtoneVolumeLabel: TextView
    private lateinit var ringtoneVolumeSeekBar: SeekBar
    private lateinit var locationShareBanner: View
    private lateinit var deviceRecognizedCheck: View
    private lateinit var audioPermissionHelper: AudioPermissionHelper
    private lateinit var locationPermissionHelper: LocationPermissionHelper
    private var pendingLocationSwitch: Switch? = null
    private var ringtonePresets: List<RingtonePreset> = emptyList()
    private var currentRingtoneUrl: String? = null
    private var ringtonePreviewPlayer: MediaPlayer? = null
    private var verifiedPhoneNumber: String? = null
    private var phoneVerified: Boolean = false
    private var countries: List<CountryOption> = emptyList()
    private var languages: List<LanguageOption> = emptyList()
    private var suppressRingtoneSpinnerCallback: Boolean = false
    private var suppressLocationAccessToggle: Boolean = false
    private var pendingCameraPhotoUri: Uri? = null

    private var translationEngine: String? = null

    /**
     * Launchers are property initializers, so they are registered during construction, before the
     * fragment is created, as the Activity Result API requires. A null URI means the picker was
     * cancelled, and nothing is uploaded.
     */
    private val pickAudioLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploadRingtone(uri)
        }
    }

    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploadAvatar(uri)
        }
    }

    /**
     * Holds the action for one pending group cover pick. It is consumed by the launcher below.
     */
    private var pendingGroupCoverPickCallback: ((Uri) -> Unit)? = null

    private val pickGroupCoverImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) pendingGroupCoverPickCallback?.invoke(uri)
        // Cleared after every result, including a cancelled pick with a null URI, so a later pick
        // can never fire an old callback.
        pendingGroupCoverPickCallback = null
    }

    /**
     * Used on the avatar path: the camera opens only once permission is granted, and a denial
     * shows a short message instead.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCamera()
        } else {
            Toast.makeText(requireContext(), "Camera permission is required", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the URI stored before the capture started.
     */
    private val takePhotoLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCameraPhotoUri
        // Cleared before success is checked, so a failed or cancelled capture also drops it and a
        // later capture cannot reuse it.
        pendingCameraPhotoUri = null
        if (success && uri != null) {
            uploadAvatar(uri)
        }
    }

    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(requireContext()) }
    private var availableUpdate: AppUpdateInfo? = null
    private var localVoiceRecheck: (() -> Unit)? = null

    /**
     * Covers the flow started from an update offer.
     */
    private val appUpdateLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK && isAdded) {
            Toast.makeText(requireContext(), "The update was not installed", Toast.LENGTH_SHORT).show()
        }
        // Runs after every outcome, accepted or not, so availableUpdate reflects the current
        // update state.
        checkForAppUpdate()
    }

    /**
     * Each permission switch has its own launcher, so the shared result handler knows which
     * switch, permission and label to update.
     */
    private val cameraSwitchLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        handlePermissionRequestResult(cameraPermissionSwitch, Manifest.permission.CAMERA, "Camera", granted)
    }

    private val contactsSwitchLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        handlePermissionRequestResult(contactsPermissionSwitch, Manifest.permission.READ_CONTACTS, "Contacts", granted)
    }

    private val notificationsSwitchLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        handlePermissionRequestResult(notificationsPermissionSwitch, Manifest.permission.POST_NOTIFICATIONS, "Notifications", granted)
    }

    /**
     * The overlay setting returns no useful result code, so the result is ignored.
     */
    private val overlaySwitchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Guard against the screen returning after the fragment has detached, when its views are
        // gone.
        if (isAdded) {
            // The switch is always re-read from the current overlay permission rather than taken
            // from the result.
            overlayPermissionSwitch.isChecked = canDrawOverlays()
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
                val q = TtsSpeedPref.query
                viewLifecycleOwner.lifecycleScope.launch {
                    runCatching { api.setTtsSpeed(TtsSpeedRequest(q)) }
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
        showVoiceSource(this, voiceCards)
        voiceCards.forEach { (source, card) ->
            card.setOnClickListener {
                VoiceSourcePref.set(requireContext(), source)
                showVoiceSource(this, voiceCards)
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
        // Fills the form from the local cache before the server load starts.
        prefillFromLocalCache()
        // Persist the new value locally, then sync it in the background.
        vibrateOnCallSwitch.setOnCheckedChangeListener { _, isChecked ->
            sessionManager.saveVibrateOnCall(isChecked)
            // Runs in the fragment's lifecycleScope; a failed server update is ignored, and the
            // local value set on the line above stays.
            lifecycleScope.launch { runCatching { api.updateRingtoneSettings(RingtoneSettingsRequest(vibrateOnCall = isChecked)) } }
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
                lifecycleScope.launch { runCatching { api.updateRingtoneSettings(RingtoneSettingsRequest(ringtoneVolumePercent = pct)) } }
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
        view.findViewById<View>(R.id.accountContentColumn).capWidthTo(800f)
        intArrayOf(
            R.id.openAiSettingsButton, R.id.locationAccessButton, R.id.contactGroupsButton,
            R.id.accountSaveButton, R.id.exportLocationsButton, R.id.accountLogoutButton
        ).forEach { id -> view.findViewById<View>(id)?.capWidthTo(600f) }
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

  // Shows the first 8 characters of the user id, without dashes and in upper case.
  private fun showConnecterId(userId: String) {
    // For example, "ab12-cd34-..." becomes "ID AB12CD34".
    connecterIdText.text = "ID " + userId.replace("-", "").take(8).uppercase(Locale.ROOT)
  }

  private fun formatBalance(cents: Long, currency: String?): String {
    return BalanceFormat.format(cents, currency)
  }

// Picks a language and shows whether the voice is installed for it; a voice that needs a download
// gets a download button.
  private fun setupLocalVoice(view: View) {
    val spinner = view.findViewById<Spinner>(R.id.localVoiceLanguageSpinner)
    val statusText = view.findViewById<TextView>(R.id.localVoiceStatus)
    val downloadBtn = view.findViewById<View>(R.id.localVoiceDownloadButton)
    var languages = emptyList<LanguageOption>()
    var selectedIso: String? = null
    // The lambda reads the local selectedIso each time it runs, so a later recheck uses the
    // language picked at that moment, not the one picked when this was set up.
    localVoiceRecheck = { checkLocalVoice({ selectedIso }, statusText, downloadBtn, this) }

    view.findViewById<View>(R.id.localVoiceSettingsButton).setOnClickListener {
      if (!LocalTts.openSystemSettings(requireContext()))
        Toast.makeText(
          requireContext(),
          "This phone cannot open its voice settings",
          Toast.LENGTH_LONG
        ).show()
    }
    downloadBtn.setOnClickListener {
      if (!LocalTts.startDownload(requireContext()))
        Toast.makeText(
          requireContext(),
          "This phone cannot open the voice download",
          Toast.LENGTH_LONG
        ).show()
    }

    viewLifecycleOwner.lifecycleScope.launch {
      // A thrown call, a non-success response or a null body all give an empty list. Entries with
      // a null or blank code2 are dropped, because code2 is the key that is saved and matched.
      val resp = runCatching { api.getLanguages() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
          .orEmpty().filter { !it.code2.isNullOrBlank() }
      // requireContext below throws if the fragment is no longer added, so it stops here and shows
      // a message instead.
      if (!isAdded || resp.isEmpty()) {
        statusText.text = "Languages are not available"
        return@launch
      }
      languages = resp
      spinner.adapter = ArrayAdapter(
        requireContext(),
        R.layout.spinner_item_voice,
        resp.map { it.name }
      )
      val saved = LocalTts.savedLanguage(requireContext())
      // This restores the saved language by its code2. If no entry matches, the spinner stays on
      // its first item.
      resp.indexOfFirst { it.code2 == saved }.takeIf { it >= 0 }?.let { spinner.setSelection(it) }
      spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
          // The position indexes `languages`, which holds the same list in the same order as the
          // adapter.
          val lang = languages.getOrNull(pos) ?: return
          LocalTts.saveLanguage(requireContext(), lang.code2 ?: return)
          // A blank iso639_3 becomes null, so checkLocalVoice returns at once and leaves the
          // status text unchanged.
          selectedIso = lang.iso639_3.ifBlank { null }
          checkLocalVoice({ selectedIso }, statusText, downloadBtn, this@AccountSettingsFragment)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
    }
  }

// Binds each permission switch to its permission check and its request.
  private fun setupPermissionSwitches() {
    bindPermissionSwitch(
      cameraPermissionSwitch,
      "Camera",
      { hasPermission(Manifest.permission.CAMERA) }) {
      cameraSwitchLauncher.launch(Manifest.permission.CAMERA)
    }
    // A long press on the camera row opens the camera preview test.
    cameraPermissionSwitch.setOnLongClickListener {
      CameraPreviewTestDialogFragment().show(childFragmentManager, "camera_preview_test")
      true
    }
    bindPermissionSwitch(micPermissionSwitch, "Microphone", { audioPermissionHelper.hasPermission(this) }) {
      audioPermissionHelper.ensurePermission(this) { micPermissionSwitch.isChecked = true }
    }
    bindPermissionSwitch(
      locationPermissionSwitch,
      "Location",
      { locationPermissionHelper.hasPermission(this) }) {
      // This records which location switch started the request before the shared helper runs.
      pendingLocationSwitch = locationPermissionSwitch
      locationPermissionHelper.ensurePermission(this) { locationPermissionSwitch.isChecked = true }
    }
    bindPermissionSwitch(
      backgroundLocationPermissionSwitch,
      "Location - all the time (background)",
      {
        locationPermissionHelper.hasBackgroundPermission(this)
      }) {
      pendingLocationSwitch = backgroundLocationPermissionSwitch
      // The background request is made only inside the foreground grant callback, so foreground
      // location is always asked for first. The background result then sets the switch directly,
      // granted or not.
      locationPermissionHelper.ensurePermission(this) {
        locationPermissionHelper.ensureBackgroundPermission(this) { granted ->
          backgroundLocationPermissionSwitch.isChecked = granted
        }
      }
    }
    bindPermissionSwitch(
      contactsPermissionSwitch,
      "Contacts",
      { hasPermission(Manifest.permission.READ_CONTACTS) }) {
            contactsSwitchLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    bindPermissionSwitch(
      notificationsPermissionSwitch,
      "Notifications",
      { hasNotificationPermission() }) {
      // Below API 33, nothing is requested: hasNotificationPermission already reports true there,
      // so the switch shows as on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        notificationsSwitchLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    bindPermissionSwitch(
      overlayPermissionSwitch,
      "Display over other apps",
      { canDrawOverlays() }) {
      openOverlaySettings()
    }
  }

  private fun hasNotificationPermission(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return hasPermission(Manifest.permission.POST_NOTIFICATIONS)
  }

  private fun hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
      requireContext(),
      permission
    ) == PackageManager.PERMISSION_GRANTED
  }

    /**
     * Queried on every call rather than cached, since the user can change this permission in
     * Settings while the app is in the background.
     */
    private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(requireContext())

    // Shows the current grant state; turning the switch on runs onToggleOn, while
    // turning off a granted permission snaps the switch back and points the user
    // to system Settings, the only place it can be revoked.
    private fun bindPermissionSwitch(
        toggle: Switch,
        permissionLabel: String,
        isGranted: () -> Boolean,
        onToggleOn: () -> Unit
    ) {
        // Set before the listener is attached, so restoring the initial state never triggers
        // onToggleOn.
        toggle.isChecked = isGranted()
        // Toggling on an already granted permission, or off one that isn't granted, matches
        // neither branch and the switch just keeps the new position.
        toggle.setOnCheckedChangeListener { _, checked ->
            if (checked && !isGranted()) {
                onToggleOn()
            } else if (!checked && isGranted()) {
                // Setting the switch back re-enters this listener with checked true; because the
                // permission is granted, neither branch runs, so there is no loop.
                toggle.isChecked = true
                confirmOpenSettingsToRevoke(permissionLabel)
            }
        }
    }

    // Syncs the switch with the request result. A denial without a rationale to
    // show means the system won't ask again, so offer system Settings instead.
    private fun handlePermissionRequestResult(
        toggle: Switch,
        permission: String,
        label: String,
        granted: Boolean
    ) {
        toggle.isChecked = granted
        // The result can arrive after the fragment has been detached, and then no dialog is shown.
        if (!granted && isAdded && !shouldShowRequestPermissionRationale(permission)) {
            confirmOpenSettingsToGrant(label)
        }
    }

    // Explains that the permission can only be granted from system Settings and
    // offers to open this app's page there.
    private fun confirmOpenSettingsToGrant(label: String) {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle("Turn on \"$label\"")
            .setMessage("Android won't show the usual request dialog for \"$label\" any more (this happens once it's been denied from system Settings) - the only way left to turn it back on is from there. Tap \"Open settings\", then find \"$label\" and turn it on.")
            .setPositiveButton("Open settings") { _, _ -> openAppPermissionSettings() }
            .setNegativeButton("Cancel", null)
            .show()
            .capWidthToAppColumn(requireContext())
    }

    // Same dialog for the revocation direction: only the user can revoke a
    // permission, from this app's page in system Settings.
    private fun confirmOpenSettingsToRevoke(label: String) {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle("Turn off \"$label\"")
            .setMessage("Android doesn't allow an app to turn off its own permission - only you can, from this app's page in system Settings. Tap \"Open settings\", then find \"$label\" and turn it off there.")
            .setPositiveButton("Open settings") { _, _ -> openAppPermissionSettings() }
            .setNegativeButton("Cancel", null)
            .show()
            .capWidthToAppColumn(requireContext())
    }

    // The overlay permission has no grant dialog; explain that and open its
    // Settings page through overlaySwitchLauncher.
    private fun openOverlaySettings() {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle("Display over other apps")
            .setMessage("This permission has no direct grant dialog - Android only lets you turn it on or off from system Settings. Tap \"Open settings\" and switch it there for Connector.")
            .setPositiveButton("Open settings") { _, _ ->
                overlaySwitchLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${requireContext().packageName}")
                    )
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
            .capWidthToAppColumn(requireContext())
    }

    private fun openAppPermissionSettings() {
        // Some devices may have no activity for this action; the catch shows a toast instead of
        // letting the app crash.
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${requireContext().packageName}"))
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "Couldn't open system settings", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        localVoiceRecheck?.invoke()
        super.onResume()
        // Re-sync the switches, update button and plan only once the view has been set up.
        if (!::cameraPermissionSwitch.isInitialized) return
        setupPermissionSwitches()
        checkForAppUpdate()
        refreshPlanAndBalance()
    }

    private fun checkForAppUpdate() {
        // With no view there is no button to update, so the check is skipped.
        val button = view?.findViewById<View>(R.id.accountAppUpdateButton) ?: return
        // runCatching covers a synchronous throw when the request is made, and the failure
        // listener covers an asynchronous failure; both hide the button.
        runCatching {
            appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                if (!isAdded) return@addOnSuccessListener
                val available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                val inProgress = info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                // For example, UPDATE_NOT_AVAILABLE stores null and hides the button, while an
                // update already in progress keeps its info so that a tap can start the flow
                // again.
                availableUpdate = if (available || inProgress) info else null
                button.visibility = if (available || inProgress) View.VISIBLE else View.GONE
            }.addOnFailureListener { if (isAdded) button.visibility = View.GONE }
        }.onFailure { button.visibility = View.GONE }
    }

    private fun startAppUpdate() {
        val info = availableUpdate
        // An update that doesn't allow IMMEDIATE, or a missing check result, falls straight
        // through to the store listing.
        if (info != null && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            val started = runCatching {
                appUpdateManager.startUpdateFlowForResult(
                    info, appUpdateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                )
            }.getOrDefault(false)
            if (started) return
        }
        // no in-app update could be started - open the store listing instead
        val packageName = requireContext().packageName
        try {
            // The market scheme needs a store app to handle it; without one, the web listing URL
            // is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    override fun onDestroyView() {
        // The preview is stopped before the view is torn down, so it doesn't keep playing for a
        // screen that is gone.
        stopRingtonePreview()
        super.onDestroyView()
    }

    private fun prefillFromLocalCache() {
        // A null cached value leaves the field as it is rather than clearing it.
        sessionManager.getCurrentUserName()?.let { nameInput.setText(it) }
        sessionManager.getCurrentUserEmail()?.let { emailInput.setText(it) }
        // The seek bar and its label both read the same stored percent; for example, 70 gives
        // progress 70 and the label "70%".
        ringtoneVolumeSeekBar.progress = sessionManager.getRingtoneVolumePercent()
        ringtoneVolumeLabel.text = "${sessionManager.getRingtoneVolumePercent()}%"
        vibrateOnCallSwitch.isChecked = sessionManager.getVibrateOnCall()
        sessionManager.getCurrentUserAvatarUrl()?.let { loadAvatarImage(it) }
    }

    private fun loadOptionsAndProfile() {
        lifecycleScope.launch {
            try {
                // Start all three requests concurrently
                val langDeferred = async { api.getLanguages() }
                val countryDeferred = async { api.getCountries() }
                val profileDeferred = async { api.getProfile() }

                // Populate spinners once both option lists have arrived
                val langResp = langDeferred.await()
                val countryResp = countryDeferred.await()
                // A failed response keeps the previous list (empty at first), and a null body
                // becomes an empty list, leaving just "-" in the spinner.
                if (langResp.isSuccessful) languages = langResp.body() ?: emptyList()
                if (countryResp.isSuccessful) countries = countryResp.body() ?: emptyList()

                // The awaits suspend, so the fragment may have been detached meanwhile;
                // requireContext() below would throw if it were.
                if (!isAdded) return@launch

                // Language spinner
            val langItems = listOf("-") + languages.map { it.name }
            // Position 0 is the "-" placeholder, which shifts every option one place relative to
            // the languages list.
            val langAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, langItems)
            langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            languageSpinner.adapter = langAdapter

            // Country spinner
            val countryItems = listOf("-") + countries.map { it.name }
            val countryAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, countryItems)
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            countrySpinner.adapter = countryAdapter

                // Now populate profile
                val profileResp = profileDeferred.await()
                // The option spinners are already filled here, so auto-selection below has
                // adapters to select in even when the profile request fails.
                if (profileResp.isSuccessful && isAdded) {
                    val profile = profileResp.body() ?: return@launch
                    emailInput.setText(profile.email)
                    showConnecterId(profile.id)
                    nameInput.setText(profile.displayName)
                    deviceRecognizedCheck.visibility = if (profile.deviceRecognized) View.VISIBLE else View.GONE
                    applyPhoneVerification(profile.phoneVerified, profile.verifiedPhoneNumber)
                    balanceText.text = formatBalance(profile.balanceCents, profile.balanceCurrency)
                    val planStatus = PlanGate.refresh()
                    // A null result from PlanGate.refresh() is shown as "FREE".
                    val effectivePlan = planStatus?.plan ?: "FREE"
                    tariffPlanText.text = effectivePlan
                    renderPlanRibbon(effectivePlan, planStatus)
                    currentRingtoneUrl = profile.ringtoneUrl
                    ringtoneVolumeSeekBar.progress = profile.ringtoneVolumePercent
                    ringtoneVolumeLabel.text = "${profile.ringtoneVolumePercent}%"
                    vibrateOnCallSwitch.isChecked = profile.vibrateOnCall
                    // Volume and vibrate values are saved locally as well as shown, so later reads
                    // through sessionManager match the server profile.
                    sessionManager.saveRingtoneVolumePercent(profile.ringtoneVolumePercent)
                    sessionManager.saveVibrateOnCall(profile.vibrateOnCall)
                    RingtoneCache.ensureCached(requireContext(), profile.ringtoneUrl)
                    loadRingtonePresets()

                    // Auto-select country and language from profile
                    val countryIdx = countries.indexOfFirst { it.code == profile.countryCode }
                    // Shifted by one for the placeholder: a match at index 2 selects position 3,
                    // and no match (-1) leaves the spinner where it was.
                    if (countryIdx >= 0) countrySpinner.setSelection(countryIdx + 1)

                    val langIdx = languages.indexOfFirst { it.code == profile.languageCode }
                    if (langIdx >= 0) languageSpinner.setSelection(langIdx + 1)
                    // Runs even without a match, in which case it receives 0, the placeholder
                    // position.
                    updateLanguageFlag(langIdx + 1)

                    // Load avatar
                    sessionManager.saveCurrentUserAvatarUrl(profile.avatarUrl)
                    profile.avatarUrl?.let { loadAvatarImage(it) }

                    // Translation engine
                    translationEngine = if (profile.translationEngine == "gemini") "gemini" else "openai"
                    // Any engine value other than "gemini", including null, was mapped to "openai"
                    // above; view is null once the fragment's view is gone, so the switch is then
                    // skipped.
                    view?.let { setupTranslationEngineSwitch(it) }
                }
            } catch (e: Exception) {
                // Any exception from the requests or the UI updates ends the whole load here; the
                // toast needs an attached fragment for its context.
                if (isAdded) {
                    Toast.makeText(requireContext(), "Failed to load profile: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Matching in renderRingtonePresets relies on this exact form; for example, id "chime" gives
     * "/api/ringtones/chime/audio".
     */
    private fun ringtoneUrlForPreset(presetId: String): String {
        return "/api/ringtones/$presetId/audio"
    }

    private fun loadRingtonePresets() {
        lifecycleScope.launch {
            try {
                val response = api.getRingtonePresets()
                // Fetched only after a profile load, so currentRingtoneUrl is already set when the
                // presets are rendered.
                if (response.isSuccessful && isAdded) {
                    ringtonePresets = response.body() ?: emptyList()
                    renderRingtonePresets()
                }
            } catch (e: Exception) {
                // A failure is only logged, and the preset spinner keeps whatever adapter it had.
                Log.w("AccountSettingsFragment", "Failed to load ringtone presets: ${e.message}")
            }
        }
    }

    private fun renderRingtonePresets() {
        val items = listOf("-") + ringtonePresets.map { it.name }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ringtonePresetSpinner.adapter = adapter

        // If no preset URL equals the stored URL, the placeholder at position 0 is selected.
        val matchingIndex = ringtonePresets.indexOfFirst { ringtoneUrlForPreset(it.id) == currentRingtoneUrl }
        suppressRingtoneSpinnerCallback = true
        ringtonePresetSpinner.setSelection(if (matchingIndex >= 0) matchingIndex + 1 else 0)
        updateRingtoneStatusLabel()
    }

    /**
     * Examples: null shows "Default" and "/uploads/a.mp3" shows "Custom". A URL equal to
     * ringtoneUrlForPreset of some preset shows that preset's name, and anything else shows
     * "Selected".
     */
    private fun updateRingtoneStatusLabel() {
        val url = currentRingtoneUrl
        val label = when {
            url == null -> "Default"
            url.startsWith("/uploads/") -> "Custom"
            else -> {
                // Match the current URL against each preset's URL.
                ringtonePresets.firstOrNull { ringtoneUrlForPreset(it.id) == url }?.name
                    ?: "Selected"
            }
        }
        ringtoneStatusText.text = label
    }

    private fun selectRingtonePreset(preset: RingtonePreset) {
        lifecycleScope.launch {
            try {
                val resp = api.selectRingtonePreset(SelectRingtoneRequest(preset.id))
                // The fragment may have detached while the request was suspended, and
                // requireContext would throw in that case.
                if (!isAdded) return@launch
                if (!resp.isSuccessful) {
                    Toast.makeText(requireContext(), "Couldn't select ringtone", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val body = resp.body()
                // If the body lacks ringtoneUrl, this falls back to the URL built from the preset
                // id, so the status label still resolves to the preset name.
                currentRingtoneUrl = body?.ringtoneUrl ?: ringtoneUrlForPreset(preset.id)
                renderRingtonePresets()
                // Download and cache the file before previewing it.
                val downloaded = RingtoneCache.ensureCached(requireContext(), currentRingtoneUrl)
                // This is a second attachment check, because the download also suspends.
                if (!isAdded) return@launch
                if (downloaded) {
                    playRingtonePreviewOnce()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Selected, but couldn't download it to preview",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // This catch covers request, caching and rendering failures; it only shows a toast
                // while the fragment is still attached.
                if (!isAdded) return@launch
                Toast.makeText(
                    requireContext(),
                    "Couldn't select ringtone: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /** Play the locally cached ringtone once. */
    private fun playRingtonePreviewOnce() {
        // Releases any earlier player first, so previews never overlap and the old player's
        // resources are freed.
        stopRingtonePreview()
        val file = RingtoneCache.getCachedFile(requireContext())
        // With no cached file, for example after a failed download, there is nothing to play.
        if (file == null) {
            Log.w("AccountSettingsFragment", "playRingtonePreviewOnce: no cached file to play")
            return
        }
        try {
            ringtonePreviewPlayer = MediaPlayer().apply {
                ringtonePreviewPlayer = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(file.absolutePath)
                setVolume(1f, 1f)
                isLooping = false
                // Releases the player as soon as its single play finishes.
                setOnCompletionListener { stopRingtonePreview() }
                setOnErrorListener { _, what, extra ->
                    Log.w("AccountSettingsFragment", "Ringtone preview playback error: what=$what extra=$extra")
                    stopRingtonePreview()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // prepare() blocks until the local file is ready, and start() must come after it.
                prepare()
                start()
            }
        } catch (e: Throwable) {
            Log.w("AccountSettingsFragment", "playRingtonePreviewOnce failed: ${e.message}")
            runCatching { ringtonePreviewPlayer?.release() }
            ringtonePreviewPlayer = null
            if (isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Couldn't play preview: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Can be called repeatedly; when there is no player, it only resets the field.
     */
    private fun stopRingtonePreview() {
        try {
            ringtonePreviewPlayer?.let {
                // stop() is called only while the player is playing, and release() follows in
                // either case.
                if (it.isPlaying) it.stop()
                it.release()
            }
        } catch (e: Throwable) {
            // Ignore
        }
        // The field is cleared outside the try, so it is null even when stop or release threw.
        ringtonePreviewPlayer = null
    }

    private fun loadAvatarImage(relativeUrl: String) {
        // Trimming the base URL's trailing slash avoids a double slash when relativeUrl starts
        // with "/", as in "/uploads/a.jpg".
        val fullUrl = RetrofitClient.baseUrl().trimEnd('/') + relativeUrl
        loadCircularImage(avatarImage, fullUrl)
    }

    /** Show the selected language's flag; position 0 has no language and hides it. */
    private fun updateLanguageFlag(spinnerPosition: Int) {
        // Example: position 2 reads languages[1]. Position 0, an out-of-range position or a blank
        // iconUrl all hide the flag.
        val iconUrl = if (spinnerPosition > 0) languages.getOrNull(spinnerPosition - 1)?.iconUrl else null
        if (iconUrl.isNullOrBlank()) {
            languageFlag.visibility = View.GONE
        } else {
            languageFlag.visibility = View.VISIBLE
            loadCircularImage(languageFlag, iconUrl)
        }
    }

    private fun loadCircularImage(imageView: ImageView, absoluteUrl: String) {
        // Runs in lifecycleScope, so the load is cancelled when the fragment's lifecycle ends.
        lifecycleScope.launch {
            loadCircularImage(imageView, absoluteUrl, this@AccountSettingsFragment)
        }
    }

    private fun showChangePhotoOptions() {
        // The click handler maps item indexes 0 to camera and 1 to gallery, so reordering this
        // array means changing the handler too.
        val options = arrayOf("Take photo", "Choose from gallery")
        AlertDialog.Builder(requireContext())
            .setTitle("Change photo")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> requestCameraPermissionAndLaunch()
                    1 -> pickImageLauncher.launch("image/*")
                }
            }
            .show()
            .capWidthToAppColumn(requireContext())
    }

    /**
     * Launches the camera immediately if permission is already granted; otherwise
     * cameraPermissionLauncher's result handler decides what follows.
     */
    private fun requestCameraPermissionAndLaunch() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Admins choose between their own history and every account's; other users always export their
     * own.
     */
    private fun exportLocationHistory() {
        val sessionManager = sessionManager
        if (sessionManager.isAdminUser()) {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Download location history")
                .setItems(arrayOf("My history", "Every account")) { _, which ->
                    runExport(if (which == 1) "all" else null)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            runExport(null)
        }
    }

    private fun runExport(scope: String?) {
        // This toast is shown synchronously, before the coroutine starts the request.
        Toast.makeText(requireContext(), "Preparing the file…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            try {
                val response = api.exportLocationHistory(scope)
                if (!response.isSuccessful) {
                    Toast.makeText(
                        requireContext(),
                        response.extractErrorMessage("Export failed"),
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
                val body = response.body() ?: run {
                    Toast.makeText(requireContext(), "Export returned nothing", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // Example: at 14:05 the stamp ends in "_1405". Locale.US keeps the digits ASCII
                // whatever the device locale is.
                val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date())
                // The tag, "all" or "mine", and the stamp are passed to writeExportFile.
                val tag = if (scope == "all") "all" else "mine"
                // The file is written on the IO dispatcher so disk work stays off the main thread.
                val file = withContext(Dispatchers.IO) {
                    writeExportFile(tag, stamp, body)
                }
                // Checked again after the IO switch, since the fragment may have detached
                // meanwhile.
                if (!isAdded) return@launch
                // The authority is packageName + ".fileprovider". getUriForFile throws
                // IllegalArgumentException for files outside the provider's configured paths, and
                // the catch below handles that.
                val uri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileprovider",
                    file
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, file.name)
                    // Lets the receiving app read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The chooser asks the user for a destination on every export.
                startActivity(Intent.createChooser(shareIntent, "Save location history"))
            } catch (e: Exception) {
                if (isAdded) {
                    Toast.makeText(
                        requireContext(),
                        "Export failed: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun launchCamera() {
        // mkdirs creates the images folder when it is missing; its false result when the folder
        // already exists is ignored.
        val imagesDir = java.io.File(requireContext().cacheDir, "images").also { it.mkdirs() }
        // The millisecond timestamp gives each capture its own file name.
        val file = java.io.File(imagesDir, "avatar_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            file
        )
        // Stored before launching, so the URI is still available when the camera result arrives.
        pendingCameraPhotoUri = uri
        takePhotoLauncher.launch(uri)
    }

    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            try {
                // Reads the whole file into memory. A null stream throws here, and the catch turns
                // that into an "Upload error" toast, as it does for network exceptions.
                val bytes = requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("Could not read file")
                val body = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                // The form field is "avatar" and the filename is always "avatar.jpg", whatever
                // format the picked file has.
                val part = MultipartBody.Part.createFormData("avatar", "avatar.jpg", body)
                val response = api.uploadAvatar(part)
                if (response.isSuccessful) {
                    response.body()?.avatarUrl?.let { loadAvatarImage(it) }
                    if (isAdded) Toast.makeText(requireContext(), "Photo updated", Toast.LENGTH_SHORT).show()
                } else if (isAdded) {
                    Toast.makeText(requireContext(), "Upload failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Upload error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun uploadRingtone(uri: Uri) {
        lifecycleScope.launch {
            try {
                val bytes = requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("Could not read file")
                val body = bytes.toRequestBody("audio/*".toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("ringtone", "ringtone.mp3", body)
                val response = api.uploadRingtone(part)
                if (response.isSuccessful) {
                    // The field is updated before the isAdded check, so the new URL is kept even
                    // after detaching; it can be null if the body has no ringtoneUrl.
                    currentRingtoneUrl = response.body()?.ringtoneUrl
                    // This ends only the coroutine. The presets and the cache are refreshed only
                    // while the fragment is attached.
                    if (!isAdded) return@launch
                    renderRingtonePresets()
                    // Downloads the new ringtone into the local cache.
                    RingtoneCache.ensureCached(requireContext(), currentRingtoneUrl)
                    Toast.makeText(requireContext(), "Ringtone updated", Toast.LENGTH_SHORT).show()
                } else {
                    if (isAdded) Toast.makeText(requireContext(), "Upload failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Upload error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Resolves the translation "mechanism" from the two storage fields:
     * fastTranslation=true → "fast" (regardless of translationEngine),
     * else translationEngine is "openai" (ChatGPT) or "gemini" (Gemini Live).
     */
    private fun currentMechanism(): String? = when {
        // The fast flag wins over translationEngine; when it is off, the result can be null if no
        // engine was ever set.
        sessionManager.getFastTranslation() -> "fast"
        else -> translationEngine
    }

    private fun renderTranslationEngine() {
        val view = view ?: return
        val mechanism = currentMechanism()
        // Any value other than "fast" or "gemini", including null, shows the ChatGPT labels.
        view.findViewById<TextView>(R.id.translationEngineLabel)?.text =
            if (mechanism == "fast") "Fast\ntranslate"
            else if (mechanism == "gemini") "Gemini Live\ntranslate" else "ChatGPT\ntranslate"
        view.findViewById<TextView>(R.id.translationEngineSelector)?.text =
            if (mechanism == "fast") "3 Fast" else if (mechanism == "gemini") "2 Gemini" else "1 ChatGPT"
    }

    /**
     * The selector itself cycles on tap between the three translation options:
     * 1 ChatGPT → 2 Gemini Live → 3 Fast translate → 1 …
     */
    private fun setupTranslationEngineSwitch(view: View) {
        val selector = view.findViewById<TextView>(R.id.translationEngineSelector) ?: return
        renderTranslationEngine()
        selector.setOnClickListener {
            it.playSoundEffect(android.view.SoundEffectConstants.CLICK)
            // With fast off and translationEngine null, the else branch runs, so the first tap
            // sets "openai" and the label still reads ChatGPT. The "gemini" step only saves the
            // flag and sends nothing to the server.
            when (currentMechanism()) {
                "openai" -> {
                    // → Gemini Live (fast is off).
                    translationEngine = "gemini"
                    sessionManager.saveFastTranslation(false)
                    persistTranslationEngine()
                }
                "gemini" -> {
                    // → Fast translate (translationEngine keeps its last real value).
                    sessionManager.saveFastTranslation(true)
                }
                else -> {
                    // fast → ChatGPT.
                    sessionManager.saveFastTranslation(false)
                    translationEngine = "openai"
                    persistTranslationEngine()
                }
            }
            // Rendering runs after the flag and field change, so the labels come from the new
            // state through currentMechanism.
            renderTranslationEngine()
        }
    }

    /** Saves just the translationEngine while keeping the profile coherent. */
    private fun persistTranslationEngine() {
        // Spinner position 0 means no selection, so position n maps to list index n-1; for
        // example, position 3 gives countries[2]. A position past the list end yields null.
        val countryCode = countrySpinner.selectedItemPosition.takeIf { it > 0 }
            ?.let { countries.getOrNull(it - 1)?.code }
        val targetLanguage = languageSpinner.selectedItemPosition.takeIf { it > 0 }
            ?.let { languages.getOrNull(it - 1)?.code }
        // The engine is captured before launch, so a quick second tap cannot change what this
        // request sends.
        val engine = translationEngine
        lifecycleScope.launch {
            // runCatching turns a thrown exception into null, so both an exception and a
            // non-success response lead to the same toast.
            val ok = runCatching {
                api.updateProfile(
                    UpdateProfileRequest(
                        displayName = nameInput.text.toString().trim(),
                        countryCode = countryCode,
                        languageCode = targetLanguage,
                        translationEngine = engine,
                    )
                )
            }.getOrNull()?.isSuccessful == true
            if (!ok && isAdded) {
                Toast.makeText(requireContext(), "Could not save the translation model", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun renderPlanRibbon(plan: String, details: PlanResponse? = null) {
        val view = view ?: return
        val ribbon = view.findViewById<TextView>(R.id.accountPlanRibbon) ?: return
        // A blank plan or "FREE" in any case hides the ribbon. For example, "pro_monthly" becomes
        // "PRO MONTHLY".
        val isStandardPlan = plan.isNotBlank() &&
            !plan.equals("FREE", ignoreCase = true)
        val planText = plan.replace('_', ' ').uppercase(Locale.ROOT)
        ribbon.visibility = if (isStandardPlan) View.VISIBLE else View.GONE
        if (isStandardPlan) {
            ribbon.text = planText
            // tariffPlanText is only written for non-free plans, so for free or blank plans it
            // keeps whatever text it had before.
            tariffPlanText.text = planText
            // This runs in lifecycleScope, so it is cancelled when the fragment's lifecycle is
            // destroyed.
            lifecycleScope.launch {
                if (details != null) renderPlanRibbonText(details, planText)
            }
        }
    }

    /**
     * The plan and the profile are fetched one after the other in one coroutine. A failed profile
     * call, whether an exception or a non-2xx response, leaves the balance text unchanged. A null
     * plan stops the update before the balance is written, even if the profile loaded.
     */
    private fun refreshPlanAndBalance() {
        lifecycleScope.launch {
            // Refresh the plan cache first
            val info = PlanGate.refresh()
            // Then fetch the balance from the profile
            val profileResp = runCatching { api.getProfile(sessionManager.getOrCreateDeviceId()) }.getOrNull()
            val profile = profileResp?.takeIf { it.isSuccessful }?.body()
            // Both awaits may outlast the fragment, so views are touched only while it is still
            // added.
            if (!isAdded) return@launch
            val plan = info?.plan ?: return@launch
            tariffPlanText.text = plan
            // Keep the top ribbon in step with the freshly-loaded plan.
            renderPlanRibbon(plan, info)
            profile?.let {
                balanceText.text = formatBalance(it.balanceCents, it.balanceCurrency)
            }
        }
    }

    /**
     * Render the phone-verify button. Unverified: green text "Approve phone", the
     * unapproved background and no phone number shown; the plan sits in the phone row.
     * Verified: white text "You phone approved !" on the approved background, the
     * approved phone number shown, and the plan moved into its own row. Safe to call
     * before `onViewCreated` inflates the view (no-op in that case).
     */
    private fun renderPhoneVerifyButton() {
        // Every lookup returns early, so a layout missing any of these views is left as it is.
        val root = view ?: return
        val button = root.findViewById<Button>(R.id.accountPhoneVerifyButton) ?: return
        val phoneRow = root.findViewById<LinearLayout>(R.id.accountPhoneRow) ?: return
        val tariffRow = root.findViewById<LinearLayout>(R.id.accountTariffRow) ?: return
        val verifiedPhoneText = root.findViewById<TextView>(R.id.accountVerifiedPhoneText) ?: return

        if (phoneVerified) {
            button.text = "You phone approved !"
            button.setTextColor(Color.WHITE)
            button.setBackgroundResource(R.drawable.phone_verify_approved_background)
            verifiedPhoneText.text = verifiedPhoneNumber.orEmpty()
            verifiedPhoneText.visibility = View.VISIBLE
            // Move the plan into the separate plan row.
            (tariffPlanText.parent as? ViewGroup)?.removeView(tariffPlanText)
            tariffRow.addView(tariffPlanText, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            tariffRow.visibility = View.VISIBLE
        } else {
            button.text = "Approve phone"
            button.setTextColor(Color.parseColor("#2E7D32"))
            button.setBackgroundResource(R.drawable.phone_verify_unapproved_background)
            verifiedPhoneText.visibility = View.GONE
            // Plan goes back into the phone row and the separate plan row is hidden.
            (tariffPlanText.parent as? ViewGroup)?.removeView(tariffPlanText)
            // Zero width with weight 1 lets the plan take the space left beside the phone button.
            // In the plan row it only wraps its content.
            phoneRow.addView(tariffPlanText, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ))
            tariffRow.visibility = View.GONE
        }
    }

    /**
     * Apply the account's phone-verification state to the button. The [number] is
     * kept only when [verified] is `true`.
     */
    internal fun applyPhoneVerification(verified: Boolean, number: String?) {
        phoneVerified = verified
        // Example: applyPhoneVerification(false, "+15551234567") stores null, not the number.
        verifiedPhoneNumber = if (verified) number else null
        // The state is stored even when the fragment is not added, and only the redraw is skipped.
        if (isAdded) renderPhoneVerifyButton()
    }

    // ------------------------------------------------------------------------
    // SMS phone verification
    // ------------------------------------------------------------------------

    /**
     * Builds the shared phone-verification dialog ([R.layout.dialog_phone_verify]).
     * The caller fills in the title / message / primary-button text and wires the
     * listeners; this only inflates the layout on a transparent window background.
     * Tapping [cancelText] (default "Cancel") dismisses the dialog; pass `null` to
     * hide that button.
     */
    private fun buildPhoneDialog(
        title: String,
        message: String,
        primaryText: String,
        cancelText: String? = "Cancel"
    ): PhoneDialogParts {
        val root = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_phone_verify, null)
        // The transparent window background leaves only the inflated layout's own drawing visible.
        val dialog = AlertDialog.Builder(requireContext()).setView(root).create().apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        val parts = PhoneDialogParts(
            dialog = dialog,
            title = root.findViewById(R.id.phoneVerifyTitle),
            message = root.findViewById(R.id.phoneVerifyMessage),
            input = root.findViewById(R.id.phoneVerifyInput),
            error = root.findViewById(R.id.phoneVerifyError),
            cancel = root.findViewById(R.id.phoneVerifyCancel),
            secondary = root.findViewById(R.id.phoneVerifySecondary),
            primary = root.findViewById(R.id.phoneVerifyPrimary)
        )
        parts.title.text = title
        parts.message.text = message
        parts.primary.text = primaryText
        if (cancelText == null) {
            parts.cancel.visibility = View.GONE
        } else {
            parts.cancel.text = cancelText
        }
        // This default dismiss can be replaced by callers, as onPhoneVerifyClicked does with its
        // "Change number" action.
        parts.cancel.setOnClickListener { dialog.dismiss() }
        return parts
    }

    /** A single OK dialog showing a title + message, used for info and error results. */
    private fun showPhoneMessage(title: String, message: String) {
        val parts = buildPhoneDialog(title, message, primaryText = "OK", cancelText = null)
        parts.primary.setOnClickListener { parts.dialog.dismiss() }
        parts.dialog.show()
        // Called after show(), the same order used by every dialog here.
        capWidthToAppColumn(parts.dialog, requireContext())
    }

    /**
     * Entry point from the "Approve phone" button. An unverified phone goes straight to
     * the phone-number question; an approved phone shows the approved number with a
     * "Change number" option instead.
     */
    private fun onPhoneVerifyClicked() {
        // Without an approved phone there is nothing to show, so the number prompt opens directly.
        if (!phoneVerified) {
            askPhoneNumber()
            return
        }
        val parts = buildPhoneDialog(
            title = "Phone approved",
            message = verifiedPhoneNumber.orEmpty(),
            primaryText = "OK",
            cancelText = "Change number"
        )
        // Replaces the plain dismiss from buildPhoneDialog, so "Change number" closes this dialog
        // and opens the number prompt.
        parts.cancel.setOnClickListener {
            parts.dialog.dismiss()
            askPhoneNumber()
        }
        parts.primary.setOnClickListener { parts.dialog.dismiss() }
        parts.dialog.show()
        capWidthToAppColumn(parts.dialog, requireContext())
    }

    /** Asks the user for their phone number: a number-description plus an input. */
    private fun askPhoneNumber() {
        val parts = buildPhoneDialog(
            title = "Your phone number",
            message = "We will send an SMS with a code to this number. " +
                "Use the international format, for example +972501234567.",
            primaryText = "Send code"
        )
        parts.input.apply {
            visibility = View.VISIBLE
            hint = "+972501234567"
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            // Pre-fill with the already verified number, if any.
            setText(verifiedPhoneNumber ?: "+")
            setSelection(text.length)
        }
        parts.primary.setOnClickListener {
            // Spaces, parentheses and hyphens are removed before validation. For example, "+972
            // (50) 123-4567" becomes "+972501234567".
            val raw = parts.input.text?.toString().orEmpty()
                .replace(Regex("[\\s()-]"), "")
            // E.164 — ITU-T Recommendation E.164.
            if (!raw.matches(Regex("^\\+[1-9]\\d{7,14}$"))) {
                // The listener is on the layout's own button, so the dialog stays open here and
                // the user can correct the input.
                parts.error.visibility = View.VISIBLE
                parts.error.text = "Enter the number like +972501234567"
                return@setOnClickListener
            }
            // This dialog is closed before sending, because sendPhoneCode opens its own result or
            // code dialog.
            parts.dialog.dismiss()
            sendPhoneCode(raw)
        }
        parts.dialog.show()
        capWidthToAppColumn(parts.dialog, requireContext())
    }

    /** Sends an SMS code to [phone] and opens the code-confirmation dialog (or settles it). */
    private fun sendPhoneCode(phone: String) {
        // The toast appears at once, before the request starts, as feedback while the call runs.
        Toast.makeText(requireContext(), "Sending the code…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // A thrown exception becomes null and is reported as "No connection to the server". A
            // non-2xx response shows the server's error text through extractErrorMessage, with a
            // fallback.
            val resp = runCatching {
                api.sendPhoneVerificationCode(PhoneVerificationSendRequest(phone))
            }.getOrNull()
            if (!isAdded) return@launch
            if (resp == null || !resp.isSuccessful) {
                showPhoneMessage("Code was not sent", resp?.extractErrorMessage("Could not send the code")
                    ?: "No connection to the server")
                return@launch
            }
            val body = resp.body()
            // The server may report the number as already verified. It is then marked approved
            // with the entered phone, and no code dialog opens.
            if (body?.alreadyVerified == true) {
                // The account was already verified — nothing to check, just show it.
                applyPhoneVerification(true, phone)
                return@launch
            }
            // A missing body or a missing resendAfterSeconds falls back to 60 seconds.
            val resendAfter = body?.resendAfterSeconds ?: 60
            showPhoneCodeDialog(phone, resendAfter)
        }
    }

    /**
     * The code-confirmation dialog: a numeric code input of up to 8 digits, a resend
     * button with a cooldown, and a "Confirm" button that checks the code.
     */
    private fun showPhoneCodeDialog(phone: String, resendAfterSeconds: Int) {
        val parts = buildPhoneDialog(
            title = "Enter the code",
            message = "A code was sent by SMS to $phone.",
            primaryText = "Confirm"
        )
        parts.input.apply {
            visibility = View.VISIBLE
            hint = "Code from the SMS"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // The 8-character filter together with the 4-character minimum checked on submit means
            // only codes of 4 to 8 digits are sent.
            filters = arrayOf(InputFilter.LengthFilter(8))
        }
        parts.secondary.visibility = View.VISIBLE
        parts.dialog.show()
        capWidthToAppColumn(parts.dialog, requireContext())

        // Resend-cooldown timer; cancelled when the dialog is dismissed.
        val resendTimerRef = Ref.ObjectRef<CountDownTimer?>()
        startCooldown(resendTimerRef, parts, resendAfterSeconds)

        // Dismissing the dialog by any route cancels the timer, so it stops ticking for a dialog
        // that is gone.
        parts.dialog.setOnDismissListener { resendTimerRef.element?.cancel() }

        parts.primary.setOnClickListener {
            // The input is trimmed before the length check, so spaces do not count toward the 4
            // characters.
            val code = parts.input.text?.toString().orEmpty().trim()
            if (code.length < 4) {
                showError(parts, "Enter the code from the SMS")
                return@setOnClickListener
            }
            // Disabling Confirm before launching prevents a second submission while
            // verifyPhoneCode is running.
            parts.primary.isEnabled = false
            lifecycleScope.launch { confirmPhoneCode(this@AccountSettingsFragment, parts, phone, code) }
        }
        parts.secondary.setOnClickListener {
            // Any earlier error is hidden and Resend is disabled before the request, so a resend
            // cannot be started twice. The same timer holder is passed on.
            parts.error.visibility = View.GONE
            parts.secondary.isEnabled = false
            lifecycleScope.launch { resendPhoneCode(parts, phone, resendTimerRef) }
        }
    }

    /**
     * Sends the form to the server, then updates the session and leaves this screen only if the
     * server accepts it.
     */
    private fun saveProfile() {
        val selectedCountryCode =
            if (countrySpinner.selectedItemPosition > 0) {
                countries.getOrNull(countrySpinner.selectedItemPosition - 1)?.code
            } else {
                null
            }
        val selectedLanguage =
            if (languageSpinner.selectedItemPosition > 0) {
                languages.getOrNull(languageSpinner.selectedItemPosition - 1)
            } else {
                null
            }
        val selectedLanguageCode = selectedLanguage?.code

        lifecycleScope.launch {
            try {
                val resp = api.updateProfile(
                    UpdateProfileRequest(
                        displayName = nameInput.text.toString().trim(),
                        countryCode = selectedCountryCode,
                        languageCode = selectedLanguageCode,
                        translationEngine = translationEngine
                    )
                )

                if (resp.isSuccessful) {
                    val profile = resp.body()
                    profile?.displayName?.let { sessionManager.saveCurrentUserName(it) }
                    // The session keeps code2 instead of the code sent to the server. A blank or
                    // missing code2, or no language selected, stores null.
                    sessionManager.saveMyLanguageCode(selectedLanguage?.code2?.takeIf { it.isNotBlank() })

                    // The request can finish after the fragment is detached, and requireContext or
                    // requireActivity would throw then, so the UI steps are skipped.
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Saved", Toast.LENGTH_SHORT).show()

                        (requireActivity() as MainActivity).showUsersScreen()
                    }
                } else {
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Save failed", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (isAdded) {
                    Toast.makeText(requireContext(), "Save error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Shows the banner when at least one contact has location_allowed and hides it when none do.
     * Failed or thrown requests leave the banner as it was.
     */
    private fun refreshLocationShareBanner() {
        lifecycleScope.launch {
            try {
                val resp = api.getLocationAccessContacts()
                if (!isAdded || !resp.isSuccessful) return@launch
                val contacts = resp.body().orEmpty()
                val any = contacts.any { it.location_allowed }
                locationShareBanner.visibility = if (any) View.VISIBLE else View.GONE
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Hides the banner only when the server confirms the revoke. A failed response and a thrown
     * exception both show the same message.
     */
    private fun stopAllLocationSharing() {
        lifecycleScope.launch {
            try {
                val resp = api.revokeAllLocationAccess()
                if (!isAdded) return@launch
                if (resp.isSuccessful) {
                    locationShareBanner.visibility = View.GONE
                    Toast.makeText(requireContext(), "Location sharing stopped", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "Could not stop location sharing", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                if (!isAdded) return@launch
                Toast.makeText(requireContext(), "Could not stop location sharing", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showLogoutConfirmDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(
            com.dravelix.app.R.layout.dialog_confirm_logout,
            null
        )

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        // A transparent window lets the inflated layout's own background and shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(com.dravelix.app.R.id.logoutCancelButton).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(com.dravelix.app.R.id.logoutConfirmButton).setOnClickListener {
            // The dialog is closed first, then logout runs in a coroutine because logout is
            // called from a suspending context.
            dialog.dismiss()

            lifecycleScope.launch {
                logout(this@AccountSettingsFragment)
            }
        }

        dialog.show()
        // Called after show(), once the dialog has a window to resize.
        capWidthToAppColumn(dialog, requireContext())
    }

    /**
     * The groups dialog cannot start an activity for a result itself. It asks through
     * onRequestCoverImage, which stores its callback and opens the image picker; the picker's
     * result then flows back through pickGroupCoverImageLauncher.
     */
    private fun showContactGroupsDialog() {
        ContactGroupsManageDialog.show(
            context = requireContext(),
            lifecycleScope = lifecycleScope,
            api = api,
            sessionManager = sessionManager,
            pickCoverImage = { callback ->
                pendingGroupCoverPickCallback = callback
                pickGroupCoverImageLauncher.launch("image/*")
            }
        )
    }

    /**
     * The dialog appears at once and its rows are added when the contacts request returns. Closing
     * it refreshes the banner, so changes made inside show up on this screen.
     */
    private fun showLocationAccessDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(com.dravelix.app.R.layout.dialog_location_access, null)

        val contactsList = dialogView.findViewById<LinearLayout>(com.dravelix.app.R.id.locationAccessContactsList)
        val emptyView = dialogView.findViewById<TextView>(com.dravelix.app.R.id.locationAccessEmptyText)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setOnDismissListener { refreshLocationShareBanner() }

        dialogView.findViewById<View>(com.dravelix.app.R.id.locationAccessCloseButton).setOnClickListener {
            dialog.dismiss()
        }

        lifecycleScope.launch {
            try {
                val resp = api.getLocationAccessContacts()
                // A response that is not successful counts as an empty list, so the user sees the
                // empty text instead of an error.
                val contacts = if (resp.isSuccessful) {
                    resp.body().orEmpty()
                } else {
                    emptyList()
                }

                if (!isAdded) return@launch

                emptyView.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE

                contacts.forEach { contact ->
                    addLocationAccessRow(contactsList, contact)
                }
            } catch (_: Exception) {
                // Only thrown exceptions reach here. In that case the empty text and rows are
                // never set.
                if (isAdded) {
                    Toast.makeText(requireContext(), "Could not load contacts", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
        capWidthToAppColumn(dialog, requireContext())
    }

    /**
     * Inflates one row per contact into the container and binds the contact's name, avatar and
     * current sharing state; the switch listener then drives all later server updates for that
     * contact.
     */
    private fun addLocationAccessRow(container: LinearLayout, contact: LocationAccessContact) {
        val row = LayoutInflater.from(requireContext()).inflate(R.layout.find_friend_result_item, container, false)
        row.findViewById<TextView>(R.id.resultName).text = contact.displayLabel
        ContactUiUtils.loadAvatarInto(
            lifecycleScope, resources, { isAdded },
            row.findViewById(R.id.resultAvatar), contact.avatar_url
        )
        val toggle = row.findViewById<Switch>(R.id.resultAccessSwitch)
        // The initial state is set before the listener is attached, so filling in the row never
        // sends a request.
        toggle.isChecked = contact.location_allowed
        toggle.setOnCheckedChangeListener { _, checked ->
            if (suppressLocationAccessToggle) return@setOnCheckedChangeListener
            if (checked) {
                // Recorded before the permission request, so the switch stays known while the
                // permission flow is still running.
                pendingLocationSwitch = toggle
                // The block runs only once foreground location permission is granted; until then
                // nothing is sent to the server.
                locationPermissionHelper.ensurePermission(this) {
                    LocationForegroundService.start(requireContext())
                    // The empty callback means the duration picker does not wait for the
                    // background-permission result.
                    locationPermissionHelper.ensureBackgroundPermission(this) { }
                    showLocationDurationPicker(contact, toggle)
                }
            } else {
                // Turning access off needs no permission or duration, so a null duration goes
                // straight to the server.
                setLocationAccessForContact(contact, allowed = false, switchView = toggle, durationSeconds = null)
            }
        }
        container.addView(row)
    }

    /**
     * Shows the duration choices. Picking one sends the grant, and cancelling without a pick turns
     * the switch back off.
     */
    private fun showLocationDurationPicker(contact: LocationAccessContact, switchView: Switch) {
        val durations = arrayOf("1 hour", "3 hours", "6 hours", "24 hours", "2 days", "3 days", "7 days", "14 days", "1 month")
        // Parallel to durations by index and given in seconds: picking "24 hours" gives which = 3,
        // so values[3] = 86400 is sent.
        val values = intArrayOf(3600, 10800, 21600, 86400, 172800, 259200, 604800, 1209600, 2592000)
        // Set by the item click so the cancel listener does not uncheck a switch whose duration
        // was already chosen.
        var selected = false
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Allow location access for")
            .setItems(durations) { _, which ->
                selected = true
                setLocationAccessForContact(contact, allowed = true, switchView = switchView, durationSeconds = values[which])
            }
            .setOnCancelListener { if (!selected) switchView.isChecked = false }
            .show()
        // Called after show(), once the dialog has a window whose width can be changed.
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * Sends one access change. On an unsuccessful response or an exception it shows a toast and
     * sets the switch back to the opposite of what was requested, so the switch matches the
     * server's state.
     */
    private fun setLocationAccessForContact(
        contact: LocationAccessContact,
        allowed: Boolean,
        switchView: Switch,
        durationSeconds: Int?
    ) {
        lifecycleScope.launch {
            try {
                val response = api.setLocationAccess(
                    SetLocationAccessRequest(
                        contact.id,
                        allowed,
                        durationSeconds
                    )
                )
                // An HTTP error comes back as a normal response and is handled here; the catch
                // below handles transport or parsing failures.
                if (!response.isSuccessful && isAdded) {
                    Toast.makeText(requireContext(), "Could not update location access", Toast.LENGTH_SHORT).show()
                    suppressLocationAccessToggle = true
                    switchView.isChecked = !allowed
                    suppressLocationAccessToggle = false
                }
            } catch (_: Exception) {
                // If the fragment was detached while the request ran, there is no context for a
                // toast, so the failure is dropped silently.
                if (isAdded) {
                    Toast.makeText(requireContext(), "Could not update location access", Toast.LENGTH_SHORT).show()
                    suppressLocationAccessToggle = true
                    switchView.isChecked = !allowed
                    suppressLocationAccessToggle = false
                }
            }
        }
    }

    /**
     * Builds the invite dialog. All handlers defined below share currentInvitationId,
     * currentInviteLink and historyLoadSeq through closure, so these live for as long as this
     * dialog does.
     */
    private fun showInviteExternalUserDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_invite_external_user, null)
        val durationSpinner = dialogView.findViewById<Spinner>(R.id.inviteDurationSpinner)
        val channelSwitch = dialogView.findViewById<Switch>(R.id.inviteChannelSwitch)
        val channelLabel = dialogView.findViewById<TextView>(R.id.inviteChannelLabel)
        val translationSwitch = dialogView.findViewById<Switch>(R.id.inviteTranslationSwitch)
        val createButton = dialogView.findViewById<View>(R.id.inviteCreateButton)
        val progress = dialogView.findViewById<View>(R.id.inviteProgress)
        val resultSection = dialogView.findViewById<View>(R.id.inviteResultSection)
        val linkText = dialogView.findViewById<TextView>(R.id.inviteLinkText)
        val guestNameInput = dialogView.findViewById<EditText>(R.id.inviteGuestNameInput)
        val emailInput = dialogView.findViewById<EditText>(R.id.inviteEmailInput)
        val messageInput = dialogView.findViewById<EditText>(R.id.inviteMessageInput)
        val emailStatus = dialogView.findViewById<TextView>(R.id.inviteEmailStatusText)
        val historyList = dialogView.findViewById<LinearLayout>(R.id.inviteHistoryList)
        val historyEmpty = dialogView.findViewById<TextView>(R.id.inviteHistoryEmptyText)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        // Transparent window background behind the dialog's own layout.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Closing dismisses the dialog and then asks MainActivity to show the users screen; the
        // cast assumes the fragment is hosted by MainActivity.
        dialogView.findViewById<View>(R.id.inviteExternalUserCloseButton).setOnClickListener {
            UiClick.play(requireContext())
            dialog.dismiss()
            (requireActivity() as MainActivity).showUsersScreen()
        }

        // Both stay null until a create succeeds; the share, copy and email buttons check for null
        // and refuse to act before that.
        val currentInvitationId = Ref.ObjectRef<String?>()
        val currentInviteLink = Ref.ObjectRef<String?>()
        // Sequence number of the latest history load.
        val historyLoadSeq = Ref.IntRef()

        // Preset invite lifetimes shown in the spinner, in seconds.
        val durationLabels = listOf("6 hours", "12 hours", "24 hours", "3 days", "5 days")
        // Parallel to durationLabels by index, for example "3 days" at index 3 gives 3 * 24 * 3600
        // = 259200 seconds.
        val durationSeconds = listOf(6 * 3600, 12 * 3600, 24 * 3600, 3 * 24 * 3600, 5 * 24 * 3600)
        durationSpinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item, durationLabels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // The label only reflects the switch; the "chat" or "call" value sent is read from
        // isChecked at create time.
        channelSwitch.setOnCheckedChangeListener { _, checked ->
            channelLabel.text = if (checked) "Chat" else "Call"
        }

        // Text shared together with the invite link.
        fun shareText(link: String): String = "Join me on Connector: $link"

        /** Load the user's external invitation codes. */
        fun loadInvitationHistory() {
            // Each call takes a new number; only the latest load paints the list.
            val seq = ++historyLoadSeq.element
            lifecycleScope.launch {
                loadInvitationHistory(this@AccountSettingsFragment, seq, historyLoadSeq, historyList, historyEmpty)
            }
        }

        // Checks the guest name, then hides the create button and shows progress while the request
        // runs; every exit path shows the create button again, and the finally block hides the
        // progress.
        fun createInvitation() {
            // The guest's name is required before a link is created.
            val guestName = guestNameInput.text?.toString()?.trim().orEmpty()
            if (guestName.isEmpty()) {
                guestNameInput.error = "Enter the guest's name"
                guestNameInput.requestFocus()
                Toast.makeText(requireContext(), "Enter the name of the person you are inviting", Toast.LENGTH_SHORT).show()
                return
            }
            createButton.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // coerceIn keeps the index inside the list; a spinner with no selection reports -1,
            // which becomes 0 and sends 21600 seconds.
            val seconds = durationSeconds[durationSpinner.selectedItemPosition.coerceIn(0, durationSeconds.lastIndex)]
            val sessionKind = if (channelSwitch.isChecked) "chat" else "call"
            // CreateInvitation.kt shows the link, reloads the history, and offers the upgrade on a 402.
            lifecycleScope.launch {
                createInvitation(
                    this@AccountSettingsFragment, seconds, sessionKind, translationSwitch.isChecked, guestName,
                    progress, currentInviteLink, currentInvitationId, linkText, resultSection, createButton,
                    historyLoadSeq, historyList, historyEmpty,
                )
            }
        }

        createButton.setOnClickListener { createInvitation() }

        // WhatsApp and Telegram both ask for a recipient and pass a builder that turns the typed
        // input into a link with the encoded share text.
        dialogView.findViewById<View>(R.id.inviteWhatsappButton).setOnClickListener {
            val link = currentInviteLink.element ?: run {
                Toast.makeText(requireContext(), "Create a link first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Keeps digits only, so "+1 (555) 010-0199" becomes "15550100199" in the wa.me path.
            promptAndOpenDeepLink("Send via WhatsApp", "Recipient's WhatsApp number (with country code)", InputType.TYPE_CLASS_PHONE) { input ->
                val digits = input.filter { it.isDigit() }
                "https://wa.me/$digits?text=${Uri.encode(shareText(link))}"
            }
        }

        dialogView.findViewById<View>(R.id.inviteTelegramButton).setOnClickListener {
            val link = currentInviteLink.element ?: run {
                Toast.makeText(requireContext(), "Create a link first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A leading "@" is removed, so "@name" and "name" build the same t.me link.
            promptAndOpenDeepLink("Send via Telegram", "Recipient's Telegram username", InputType.TYPE_CLASS_TEXT) { input ->
                "https://t.me/${input.removePrefix("@")}?text=${Uri.encode(shareText(link))}"
            }
        }

        dialogView.findViewById<View>(R.id.inviteLinkCopyButton).setOnClickListener {
            // Does nothing before a link exists, with no toast, unlike the share buttons.
            currentInviteLink.element?.let { copyInviteLink(it) }
        }

        // Checks the link and email before any network call; the server answer is then handled by
        // HTTP status.
        dialogView.findViewById<View>(R.id.inviteSendEmailButton).setOnClickListener {
            val link = currentInviteLink.element
            val invitationId = currentInvitationId.element
            val email = emailInput.text?.toString()?.trim().orEmpty()
            // Both values are set together on create, and both are needed because the email is
            // sent against the invitation id.
            if (link == null || invitationId == null) {
                Toast.makeText(requireContext(), "Create a link first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Uses the platform's email pattern; an empty field fails here too.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(requireContext(), "Enter a valid email", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val guestName =  null
            // A blank message becomes null, so an empty string is never sent.
            val dialogMessage = messageInput.text?.toString()?.trim().orEmpty().ifEmpty { null }
            // Hides an earlier status so a new send never shows an old confirmation.
            emailStatus.visibility = View.GONE
            lifecycleScope.launch {
                try {
                    val resp = api.sendInvitationEmail(
                        invitationId,
                        SendInvitationEmailRequest(
                            recipientEmail = email,
                            link = link,
                            message = dialogMessage
                        )
                    )
                    if (!isAdded) return@launch
                    when (resp.code()) {
                        // HTTP 202 means the request was accepted. The form is cleared and history
                        // reloaded, while the status text says the recipient still has to confirm.
                        202 -> {
                            emailStatus.text = "Waiting for confirmation from ${email}. Ask them to open or reply to the email before the invite expires."
                            emailStatus.visibility = View.VISIBLE
                            emailInput.text?.clear()
                            messageInput.text?.clear()
                            loadInvitationHistory()
                        }
                        // HTTP 429 means too many requests; this is shown as a duplicate send to
                        // the same address.
                        429 -> Toast.makeText(
                            requireContext(),
                            "An invite has already been sent to this email. Please wait before sending again.",
                            Toast.LENGTH_LONG
                        ).show()
                        else -> {
                            // The server's error text is shown as is when present, otherwise a
                            // generic message.
                            val text = resp.errorBody()?.string().orEmpty()
                            Toast.makeText(
                                requireContext(),
                                if (text.isNotBlank()) text else "Failed to send email",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Failed to send email: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // Load the current code list as soon as the dialog opens.
        loadInvitationHistory()
        // The first history load was already launched, but its result is drawn on the main thread
        // after show() returns.
        dialog.show()
        // Cap the dialog width to the app column.
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * The argument key is what newInstance writes into the fragment's arguments bundle.
     */

    /**
     * Inflates with attachToRoot false and adds the row at the end, so container supplies the
     * layout params. The title falls back from guestName to recipientEmail to a fixed label. For
     * example, 172800 seconds of access with 90 minutes left gives "2d access · 1h 30m left".
     */
    internal fun addInvitationHistoryRow(container: LinearLayout, invitation: InvitationResponse) {
        val row = LayoutInflater.from(requireContext())
            .inflate(R.layout.invitation_list_item, container, false)
        val title = row.findViewById<TextView>(R.id.invitationRowTitle)
        val subtitle = row.findViewById<TextView>(R.id.invitationRowSubtitle)
        val statusBadge = row.findViewById<TextView>(R.id.invitationRowStatusBadge)
        title.text = invitation.guestName ?: invitation.recipientEmail ?: "Link-only invitation"
        subtitle.text = "${formatInvitationDuration(invitation.accessDurationSeconds)} access \u00b7 " +
            formatRemainingLabel(invitation)
        // Chat-enabled invitations always show a CHAT badge, whatever their status, and open the
        // chat dialog. All other invitations show their status, with null shown as WAITING, and
        // open the statistics dialog.
        if (invitation.allowChat) {
            statusBadge.text = "CHAT"
            row.setOnClickListener {
                showInvitationChatDialog(invitation.id, invitation.recipientEmail ?: "Guest chat")
            }
        } else {
            statusBadge.text = (invitation.status ?: "waiting").uppercase()
            row.setOnClickListener {
                ContactUiUtils.showInvitationStatsDialog(
                    requireContext(),
                    lifecycleScope,
                    api,
                    invitation.id,
                    invitation.recipientEmail ?: "Invitation statistics"
                )
            }
        }
        container.addView(row)
    }

    /**
     * Holds one dialog together with its title, message, input, error text and three buttons, so
     * they can be passed as a single value.
     */
    internal class PhoneDialogParts(
        val dialog: AlertDialog,
        val title: TextView,
        val message: TextView,
        val input: EditText,
        val error: TextView,
        val cancel: Button,
        val secondary: Button,
        val primary: Button,
    )

    /** Chat dialog for an invitation; reloads the messages every three seconds while open. */
    private fun showInvitationChatDialog(invitationId: String, title: String) {
        /**
         * The parent is null because the AlertDialog becomes the view's parent through setView.
         */
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_invitation_chat, null)
        val chatTitle = dialogView.findViewById<TextView>(R.id.invitationChatTitle)
        val chatScroll = dialogView.findViewById<ScrollView>(R.id.invitationChatScrollView)
        val messageList = dialogView.findViewById<LinearLayout>(R.id.invitationChatMessageList)
        val input = dialogView.findViewById<EditText>(R.id.invitationChatInput)
        chatTitle.text = title

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        /**
         * A transparent window background lets the layout's own background show instead of the
         * default dialog frame.
         */
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<View>(R.id.invitationChatCloseButton)
            .setOnClickListener { dialog.dismiss() }

        /**
         * Read once when the dialog opens; every render compares sender ids against this value to
         * choose own or peer styling.
         */
        val currentUserId = sessionManager.currentUserId

        /**
         * Rebuilds the whole list on each call instead of diffing it, so an unchanged poll redraws
         * the same rows and an empty list just clears the view.
         */
        fun renderMessages(messages: List<ChatMessage>) {
            messageList.removeAllViews()
            for (message in messages) {
                val row = LayoutInflater.from(requireContext())
                    .inflate(R.layout.chat_message_item, messageList, false)
                val messageBubble = row.findViewById<TextView>(R.id.messageBubble)
                val messageMeta = row.findViewById<TextView>(R.id.messageMeta)
                val isOwn = message.senderId == currentUserId

                messageBubble.text = message.messageText
                messageBubble.elevation = 6f
                (row as LinearLayout).let {
                    if (isOwn) {
                        it.gravity = Gravity.END
                        messageBubble.setBackgroundResource(R.drawable.bubble_own)
                        messageBubble.setTextColor(Color.WHITE)
                        messageMeta.gravity = Gravity.END
                    } else {
                        it.gravity = Gravity.START
                        messageBubble.setBackgroundResource(R.drawable.bubble_peer)
                        messageBubble.setTextColor(Color.WHITE)
                        messageMeta.gravity = Gravity.START
                    }
                }
                messageList.addView(row)
            }
            // Posted so the scroll runs after the new rows are laid out, rather than against the
            // old content height.
            chatScroll.post { chatScroll.fullScroll(View.FOCUS_DOWN) }
        }

        /**
         * Each call launches its own coroutine. A failed fetch is only logged, so the last
         * rendered messages stay on screen until a later poll succeeds.
         */
        fun loadMessages() {
            lifecycleScope.launch {
                try {
                    val resp = api.getInvitationMessages(invitationId)
                    if (!resp.isSuccessful) {
                        android.util.Log.w("INV_CHAT_POLL", "load failed: ${resp.code()}")
                        return@launch
                    }
                    val messages = resp.body()?.items.orEmpty()
                    renderMessages(messages)
                } catch (e: Exception) {
                    android.util.Log.w("INV_CHAT_POLL", "load failed", e)
                }
            }
        }

        /**
         * Declared before the send and dismiss listeners so both closures capture the same
         * variable; it is assigned only after the first load starts.
         */
        var ticker: Job? = null

        dialogView.findViewById<View>(R.id.invitationChatSendButton).setOnClickListener {
            // Empty or whitespace-only input is ignored. The field is cleared before the network
            // call, so the text is not restored if sending fails.
            val text = input.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            input.setText("")
            lifecycleScope.launch {
                try {
                    api.sendInvitationMessage(invitationId, SendInvitationMessageRequest(text))
                    // Reloads right after a successful send, so the new message appears without
                    // waiting up to three seconds for the next poll.
                    loadMessages()
                } catch (e: Exception) {
                    android.util.Log.e("INV_CHAT_SEND", "send failed", e)
                    if (isAdded) android.widget.Toast.makeText(
                        requireContext(),
                        "Could not send message",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        /**
         * Cancelling the ticker ends the polling loop; otherwise it would keep fetching until
         * lifecycleScope itself is cancelled.
         */
        dialog.setOnDismissListener { ticker?.cancel() }

        loadMessages()
        /**
         * Waits before each reload, so together with the immediate load above, messages are
         * fetched at 0s, 3s, 6s and so on while the dialog is open.
         */
        ticker = lifecycleScope.launch {
            while (true) {
                delay(3000)
                loadMessages()
            }
        }

        dialog.show()
        capWidthToAppColumn(dialog, requireContext())
    }

    /**
     * Status decides first: expired is always true, while waiting and revoked are always false.
     * Any other status compares expiresAt with the clock, and a missing or unparseable timestamp
     * counts as not expired. An expiry exactly equal to now counts as expired.
     */
    internal fun isInvitationExpiredByTime(invitation: InvitationResponse): Boolean {
        if (invitation.status == "expired") return true
        if (invitation.status == "waiting" || invitation.status == "revoked") return false
        val expiresAt = parseIsoInstantMillis(invitation.expiresAt) ?: return false
        return (expiresAt - System.currentTimeMillis()) <= 0L
    }

    /**
     * Whole days are used when there is at least one; otherwise hours, truncated, so 5400 seconds
     * gives "1h" and 1800 gives "0h". Zero or negative input gives "?".
     */
    private fun formatInvitationDuration(totalSeconds: Int): String {
        if (totalSeconds <= 0) return "?"
        val totalDays = totalSeconds / 86_400
        return if (totalDays >= 1) {
            "${totalDays}d"
        } else {
            val hours = totalSeconds / 3_600
            "${hours}h"
        }
    }

    /**
     * Only the form with exactly three fractional digits and a literal trailing Z parses.
     * Timestamps without milliseconds or with a numeric offset yield null, as do null and blank
     * strings.
     */
    private fun parseIsoInstantMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            // UTC must be set because the quoted 'Z' is matched as plain text and carries no zone.
            // A new formatter is built on every call, since SimpleDateFormat is not thread-safe.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            fmt.parse(iso)?.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Named statuses map to fixed labels, and a missing expiry gives a dash. For other statuses
     * the remaining time is truncated to whole minutes. For example, 1530 minutes gives 1530/1440
     * = 1 day, 90/60 = 1 hour and 1530%60 = 30 minutes, so "1d 1h 30m left". Under one minute
     * shows "0h 0m left".
     */
    private fun formatRemainingLabel(invitation: InvitationResponse): String {
        return when (invitation.status) {
            "waiting" -> "not opened yet"
            "revoked" -> "revoked"
            "expired" -> "expired"
            else -> {
                val expiresAtMs = parseIsoInstantMillis(invitation.expiresAt)
                    ?: return "—"
                val remainingMs = expiresAtMs - System.currentTimeMillis()
                if (remainingMs <= 0L) {
                    "expired"
                } else {
                    val totalMinutes = remainingMs / 60_000
                    val remainingDays = totalMinutes / (60 * 24)
                    val remainingHours = (totalMinutes % (60 * 24)) / 60
                    val remainingMinutes = totalMinutes % 60
                    buildString {
                        if (remainingDays > 0) append("${remainingDays}d ")
                        append("${remainingHours}h ${remainingMinutes}m left")
                    }
                }
            }
        }
    }

    /**
     * On Send, the trimmed value is passed through buildUrl and opened with ACTION_VIEW. Empty
     * input just closes the dialog, because the positive button dismisses it either way. If no app
     * can handle the link, a toast is shown instead.
     */
    private fun promptAndOpenDeepLink(
        title: String,
        hint: String,
        inputType: Int,
        buildUrl: (String) -> String,
    ) {
        val input = EditText(requireContext()).apply {
            this.inputType = inputType
            this.hint = hint
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(input)
            .setPositiveButton("Send") { _, _ ->
                val value = input.text?.toString()?.trim().orEmpty()
                if (value.isEmpty()) return@setPositiveButton
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(buildUrl(value))))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(requireContext(), "Could not open the link", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
        capWidthToAppColumn(dialog, requireContext())
    }

    /**
     * Replaces the clipboard's current content with the link as labelled plain text, then confirms
     * with a toast.
     */
    private fun copyInviteLink(link: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Connector invitation link", link))
        Toast.makeText(requireContext(), "Link copied", Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val ARG_OPEN_INVITE_DIALOG = "arg_open_invite_dialog"
        private const val ACCOUNT_PAGE_MAX_WIDTH_DP = 800f
        private const val ACCOUNT_BUTTON_MAX_WIDTH_DP = 600f

        /**
         * The flag goes into the arguments bundle rather than a field, so the framework restores
         * it when the fragment is recreated.
         */
        fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment {
            return AccountSettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_OPEN_INVITE_DIALOG, openInviteDialog)
                }
            }
        }

// Speaking speed: the remembered one is highlighted.
private fun showSpeed(speedChips: List<Pair<String, TextView>>) {
  // A chip is drawn as on when its key string equals TtsSpeedPref.speed. Every other chip gets the
  // off background and blue text.
  speedChips.forEach { (s, chip) ->
    val on = TtsSpeedPref.speed == s
    chip.setBackgroundResource(
      if (on) R.drawable.tts_speed_chip_on
              else R.drawable.tts_speed_chip_off
    )
    chip.setTextColor(if (on) Color.WHITE else Color.parseColor("#1565C0"))
  }
}

// Voice source: the remembered option is highlighted.
private fun showVoiceSource(settings: AccountSettingsFragment, chips: List<Pair<String, TextView>>) {
  // The saved source is read once, and every chip key is compared with that single value.
  val on = VoiceSourcePref.get(settings.requireContext())
  chips.forEach { (v, chip) ->
    val pick = on == v
    chip.setBackgroundResource(
      if (pick) R.drawable.tts_speed_chip_on
              else R.drawable.tts_speed_chip_off
    )
    chip.setTextColor(if (pick) Color.WHITE else Color.parseColor("#1565C0"))
  }
}
/**
 * Asks LocalTts about the voice for the language currently returned by selectedIso, then shows one
 * of four status texts. The download button is shown only for NEEDS_DOWNLOAD.
 */
private fun checkLocalVoice(
  selectedIso: () -> String?,
  statusText: TextView,
  downloadBtn: View,
  context: AccountSettingsFragment
) {
  // A null iso means no usable language is selected, so neither the text nor the button changes.
  val iso = selectedIso() ?: return
  statusText.text = "Checking..."
  // The download button stays hidden until a status comes back.
  downloadBtn.visibility = View.GONE

  LocalTts.check(context.requireContext(), iso) { status ->
    if (!context.isAdded || selectedIso() != iso)
      return@check
          when (status) {
        // READY hides the button, since the voice needs nothing more.
        LocalTts.Status.READY -> {
          statusText.text = "The voice is installed"; downloadBtn.visibility = View.GONE
        }

        LocalTts.Status.NEEDS_DOWNLOAD -> {
          statusText.text = "The voice can be downloaded"; downloadBtn.visibility = View.VISIBLE
        }

        // UNSUPPORTED and NO_ENGINE also hide the button, because there is nothing to download.
        LocalTts.Status.UNSUPPORTED -> {
          statusText.text = "This phone has no voice for this language"; downloadBtn.visibility =
          View.GONE
        }

        LocalTts.Status.NO_ENGINE -> {
          statusText.text = "No voice engine on this phone"; downloadBtn.visibility = View.GONE
        }
      }
  }
}

    }

        /** Starts or restarts the cooldown on the "Send again" button. */
        internal fun startCooldown(
            timerRef: Ref.ObjectRef<CountDownTimer?>,
            parts: PhoneDialogParts,
            seconds: Int
        ) {
            // Cancelling first stops two timers from writing to the same button.
            timerRef.element?.cancel()
            parts.secondary.isEnabled = false
            timerRef.element = object : CountDownTimer(seconds * 1000L, 1000L) {
                override fun onTick(msLeft: Long) {
                    // (msLeft + 999) / 1000 rounds up to whole seconds, so 29400 ms shows 30 and 1
                    // ms shows 1, never 0.
                    parts.secondary.text = "Send again (${(msLeft + 999) / 1000})"
                }
                override fun onFinish() {
                    // The button is enabled again only here, when the full countdown has finished.
                    parts.secondary.text = "Send again"
                    parts.secondary.isEnabled = true
                }
            }.start()
        }

        /**
         * Sets the color and visibility on every call, so a message always shows in red. A null
         * message leaves the error view visible but empty.
         */
        internal fun showError(parts: PhoneDialogParts, message: String?) {
            parts.error.setTextColor(Color.parseColor("#D32F2F"))
            parts.error.visibility = View.VISIBLE
            parts.error.text = message
        }

}
