/*
 * Builds the account settings screen: it caches its views and registers every activity-result
 * launcher while the fragment is being constructed, so picked files, photos, permission answers
 * and update results come back into the upload, permission and update handlers. Several nullable
 * fields (the camera photo URI, the group cover callback) carry state from launching a request to
 * handling its result. The API client and session manager are lazy because both need a context
 * that exists only once the fragment is attached.
 */
package com.dravelix.app.ui.account

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.CountryOption
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.RingtonePreset
import com.dravelix.app.util.AudioPermissionHelper
import com.dravelix.app.util.LocationPermissionHelper
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory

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
    private var audioPermissionHelper: AudioPermissionHelper? = null
    private var locationPermissionHelper: LocationPermissionHelper? = null
    private var pendingLocationSwitch: Switch? = null
    private var ringtonePresets: List<RingtonePreset> = emptyList()
    private var currentRingtoneUrl: String? = null
    private var ringtonePreviewPlayer: MediaPlayer? = null
    private var verifiedPhoneNumber: String? = null
    private var phoneVerified: Boolean = false
    private var countries: List<CountryOption> = emptyList()
    private var languages: List<LanguageOption> = emptyList()
    private var suppressRingtoneSpinnerCallback: Boolean = false
    private var pendingCameraPhotoUri: Uri? = null

    private var translationEngine: String = "openai"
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
    }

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

}
