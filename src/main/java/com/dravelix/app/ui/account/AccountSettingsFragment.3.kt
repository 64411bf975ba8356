/*
 * Runs the account settings screen. It shows a short form of the user id, a language picker that
 * checks whether this phone has a voice for that language, speed and voice-source chips, and
 * switches for app permissions. The language list is fetched in a coroutine scoped to the view,
 * and the list that fills the spinner is also the one its listener indexes. Each permission switch
 * shows the current grant state and starts the matching request when touched. Results from
 * permission requests and voice checks flow back and set the switch or the status text.
 */
package com.dravelix.app.ui.account

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.domain.LocalTts
import com.dravelix.app.domain.TtsSpeedPref
import com.dravelix.app.domain.VoiceSourcePref
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.ui.common.BalanceFormat
import com.dravelix.app.util.AudioPermissionHelper
import com.dravelix.app.util.LocationPermissionHelper
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The lateinit switches and helpers must be assigned before setupPermissionSwitches or
 * setupLocalVoice runs, because both read them right away.
 */
class AccountSettingsFragment : Fragment() {
  private lateinit var connecterIdText: TextView
  private lateinit var notificationsPermissionSwitch: Switch
  private lateinit var contactsPermissionSwitch: Switch
  private lateinit var locationPermissionHelper: LocationPermissionHelper
  private lateinit var audioPermissionHelper: AudioPermissionHelper
  private lateinit var cameraPermissionSwitch: Switch
  private lateinit var micPermissionSwitch: Switch
  private lateinit var locationPermissionSwitch: Switch
  private lateinit var backgroundLocationPermissionSwitch: Switch
  private lateinit var overlayPermissionSwitch: Switch
  private var pendingLocationSwitch: Switch? = null
  /**
   * The launchers are created as field initializers because activity-result registration has to
   * happen before the fragment starts. Each callback ignores the granted flag it receives and
   * checks the permission again to set its switch.
   */
  private val notificationsSwitchLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { notificationsPermissionSwitch.isChecked = hasNotificationPermission() }
  private val contactsSwitchLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { contactsPermissionSwitch.isChecked = hasPermission(Manifest.permission.READ_CONTACTS) }
  private val cameraSwitchLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { cameraPermissionSwitch.isChecked = hasPermission(Manifest.permission.CAMERA) }

// Rechecks the voice for the selected language.
private var localVoiceRecheck: (() -> Unit)? = null

  // Shows the first 8 characters of the user id, without dashes and in upper case.
  private fun showConnecterId(userId: String) {
    // For example, "ab12-cd34-..." becomes "ID AB12CD34".
    connecterIdText.text = "ID " + userId.replace("-", "").take(8).uppercase(Locale.ROOT)
  }

  private fun formatBalance(cents: Long, currency: String): String {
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
          LocalTts.saveLanguage(requireContext(), lang.code2)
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

  companion object {
    /**
     * The invite flag is stored in the arguments bundle under "arg_open_invite_dialog", so it
     * survives fragment re-creation.
     */
    fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment {
              return AccountSettingsFragment().apply {
                  arguments = Bundle().apply {
                  putBoolean("arg_open_invite_dialog", openInviteDialog)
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
}
