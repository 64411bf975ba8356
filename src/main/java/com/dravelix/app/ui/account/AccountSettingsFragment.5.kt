/*
 * Loads the account settings screen. Languages, countries and the profile are requested
 * concurrently in the fragment's lifecycle scope. Once they arrive, each spinner gets a leading
 * "-" entry, so list index i sits at spinner position i+1, and the profile then fills the inputs,
 * plan text and call settings. Ringtone presets are fetched by a second request started from the
 * profile step, and each preset is matched to the profile's ringtone URL by exact string
 * comparison.
 */
package com.dravelix.app.ui.account

import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.billing.PlanGate
import com.dravelix.app.network.CountryOption
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.RingtonePreset
import com.dravelix.app.push.RingtoneCache
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AccountSettingsFragment : Fragment() {

    private lateinit var languageSpinner: Spinner
    private lateinit var countrySpinner: Spinner
    private lateinit var emailInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var balanceText: TextView
    internal lateinit var tariffPlanText: TextView
    private lateinit var ringtonePresetSpinner: Spinner
    private lateinit var ringtoneVolumeSeekBar: SeekBar
    private lateinit var ringtoneVolumeLabel: TextView
    private lateinit var vibrateOnCallSwitch: Switch
    /**
     * Set from the profile and compared with each preset's built URL; null matches no preset, so
     * the "-" entry is selected.
     */
    private var currentRingtoneUrl: String? = null
    private lateinit var deviceRecognizedCheck: View
    private var countries = emptyList<CountryOption>()
    private var languages = emptyList<LanguageOption>()
    private var ringtonePresets = emptyList<RingtonePreset>()
    /**
     * Raised just before the ringtone spinner's selection is set by code rather than by the user.
     */
    private var suppressRingtoneSpinnerCallback = false
    /**
     * Stays null until a profile loads; afterwards it is only "gemini" or "openai".
     */
    private var translationEngine: String? = null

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


}
