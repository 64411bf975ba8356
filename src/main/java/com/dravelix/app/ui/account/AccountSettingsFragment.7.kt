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
package com.dravelix.app.ui.account

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.CountryOption
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.PlanResponse
import com.dravelix.app.network.UpdateProfileRequest
import com.dravelix.app.push.RingtoneCache
import java.util.Locale
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class AccountSettingsFragment : Fragment() {
    private lateinit var nameInput: EditText

    private var currentRingtoneUrl: String? = null

    private var translationEngine: String? = null
    private lateinit var countrySpinner: Spinner
    private lateinit var languageSpinner: Spinner
    private var countries: List<CountryOption> = emptyList()
    private var languages: List<LanguageOption> = emptyList()
    private lateinit var tariffPlanText: TextView

    companion object {
        private const val ARG_OPEN_INVITE_DIALOG = "arg_open_invite_dialog"

        /**
         * The flag goes into the arguments Bundle rather than a field, so it survives when the
         * system recreates the fragment; it defaults to false.
         */
        fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment {
            return AccountSettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_OPEN_INVITE_DIALOG, openInviteDialog)
                }
            }
        }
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
                        name = nameInput.text.toString().trim(),
                        country = countryCode,
                        targetLanguage = targetLanguage,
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
                renderPlanRibbonDetails(details, planText)
            }
        }
    }

}
