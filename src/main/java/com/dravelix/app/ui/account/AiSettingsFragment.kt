/*
 * Shows the realtime AI session settings, lets the user edit them, and saves them back to the
 * server. onViewCreated binds the views and listeners, then calls loadSettings, which fetches
 * settings on lifecycleScope and falls back to the companion defaults when the request fails or
 * throws. Seek bar positions are converted to and from server units: the threshold is stored as
 * hundredths and the silence duration is offset by 100 ms. The models list is shared state:
 * loadSettings fills it, and the spinner listener, the two update helpers and saveSettings all
 * look it up by spinner position, so its order must match the adapter.
 */
package com.dravelix.app.ui.account

import android.os.Bundle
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
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.AiModelOption
import com.dravelix.app.network.AiSettings
import com.dravelix.app.network.AiSettingsUpdateRequest
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.MainActivity
import kotlinx.coroutines.launch

/**
 * Extends Fragment so that Fragment inflates the fragment_ai_settings layout itself.
 */
class AiSettingsFragment : Fragment(R.layout.fragment_ai_settings) {

    /**
     * Lazy creation means the client is first built when loadSettings calls it, which happens
     * after the token is passed to RetrofitClient.configure.
     */
    private val api: ApiService by lazy { RetrofitClient.create() }
    /**
     * requireContext runs on first access, so that access must happen while the fragment is
     * attached; here it happens in onViewCreated.
     */
    private val sessionManager: SessionManager by lazy { SessionManager(requireContext()) }

    /**
     * These are assigned in onViewCreated, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var modelSpinner: Spinner
    private lateinit var modelWarningText: TextView
    private lateinit var translationModelNoteText: TextView
    private lateinit var voiceSpinner: Spinner
    private lateinit var vadThresholdLabel: TextView
    private lateinit var vadThresholdSeekBar: SeekBar
    private lateinit var silenceDurationLabel: TextView
    private lateinit var silenceDurationSeekBar: SeekBar
    private lateinit var prefixPaddingLabel: TextView
    private lateinit var prefixPaddingSeekBar: SeekBar
    private lateinit var interruptResponseSwitch: Switch
    private lateinit var createResponseSwitch: Switch
    private lateinit var subtitlesEnabledSwitch: Switch
    private lateinit var instructionsEditText: EditText

    /**
     * Stays empty until loadSettings finishes, so any lookup by position returns null and
     * saveSettings returns without sending.
     */
    private var models: List<AiModelOption> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no stored token the configure call is skipped.
        sessionManager.getAuthToken()?.let { RetrofitClient.configure(it) }

        modelSpinner = view.findViewById(R.id.aiRealtimeModelSpinner)
        modelWarningText = view.findViewById(R.id.aiModelWarningText)
        translationModelNoteText = view.findViewById(R.id.aiTranslationModelNoteText)
        voiceSpinner = view.findViewById(R.id.aiVoiceSpinner)
        vadThresholdLabel = view.findViewById(R.id.aiVadThresholdLabel)
        vadThresholdSeekBar = view.findViewById(R.id.aiVadThresholdSeekBar)
        silenceDurationLabel = view.findViewById(R.id.aiSilenceDurationLabel)
        silenceDurationSeekBar = view.findViewById(R.id.aiSilenceDurationSeekBar)
        prefixPaddingLabel = view.findViewById(R.id.aiPrefixPaddingLabel)
        prefixPaddingSeekBar = view.findViewById(R.id.aiPrefixPaddingSeekBar)
        interruptResponseSwitch = view.findViewById(R.id.aiInterruptResponseSwitch)
        createResponseSwitch = view.findViewById(R.id.aiCreateResponseSwitch)
        subtitlesEnabledSwitch = view.findViewById(R.id.aiSubtitlesEnabledSwitch)
        instructionsEditText = view.findViewById(R.id.aiInstructionsEditText)

        // Going back does not save, and the cast assumes the host activity is MainActivity.
        view.findViewById<View>(R.id.aiSettingsBackButton).setOnClickListener {
            (requireActivity() as MainActivity).showAccountSettingsScreen()
        }

        view.findViewById<View>(R.id.aiSettingsSaveButton).setOnClickListener { saveSettings() }

        // The helpers accept any position, including -1 or one past the end of models, because
        // they use getOrNull.
        modelSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, v: View?, position: Int, l: Long) {
                updateModelWarning(position)
                updateControlsForSelectedModel(position)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        vadThresholdSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is in hundredths, so 65 is shown as 0.65; String.format uses the
                // default locale, so the decimal separator can be a comma.
                val value = progress / 100.0
                vadThresholdLabel.text = "VAD sensitivity (0 = permissive, 1 = strict): ${String.format("%.2f", value)}"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        silenceDurationSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The bar starts at zero, so progress 400 means 500 ms; saveSettings adds the same
                // 100.
                silenceDurationLabel.text = "Audio stream cutoff delay: ${progress + 100}ms"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        prefixPaddingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is already in milliseconds, with no offset.
                prefixPaddingLabel.text = "Prefix padding: ${progress}ms"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Runs last so the listeners already exist when loadSettings sets the spinners and seek
        // bars.
        loadSettings()
    }

    /**
     * A missing option (position -1 or an empty list) counts as not broken, so the warning is
     * hidden.
     */
    private fun updateModelWarning(position: Int) {
        val option = models.getOrNull(position)
        modelWarningText.visibility = if (option?.broken == true) View.VISIBLE else View.GONE
    }

    // For gpt-realtime-translate, show a note and disable the session controls.
    private fun updateControlsForSelectedModel(position: Int) {
        // Matching is by id, so a missing option enables the controls; the subtitles switch is
        // never disabled here.
        val isTranslate = models.getOrNull(position)?.id == "gpt-realtime-translate"
        translationModelNoteText.visibility = if (isTranslate) View.VISIBLE else View.GONE

        val enabled = !isTranslate
        voiceSpinner.isEnabled = enabled
        instructionsEditText.isEnabled = enabled
        vadThresholdSeekBar.isEnabled = enabled
        silenceDurationSeekBar.isEnabled = enabled
        prefixPaddingSeekBar.isEnabled = enabled
        interruptResponseSwitch.isEnabled = enabled
        createResponseSwitch.isEnabled = enabled
    }

    /**
     * A non-successful response and a thrown exception both lead to the same fallback of models,
     * voices and settings.
     */
    private fun loadSettings() {
        lifecycleScope.launch {
            var settings: AiSettings
            var voices: List<String>
            try {
                val response = api.getAiSettings()
                // The `!!` on the next line relies on this null check of body().
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    models = body.availableModels
                    voices = body.availableVoices
                    settings = body.settings
                } else {
                    models = FALLBACK_MODELS
                    voices = FALLBACK_VOICES
                    settings = FALLBACK_SETTINGS
                }
            } catch (_: Exception) {
                models = FALLBACK_MODELS
                voices = FALLBACK_VOICES
                settings = FALLBACK_SETTINGS
            }
            // The fragment may have been detached during the network call, and requireContext
            // would then throw.
            if (!isAdded) return@launch

            // Labels are listed in models order, so spinner position equals index in models.
            modelSpinner.adapter = ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_item, models.map { it.label }
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

            voiceSpinner.adapter = ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_item, voices
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

            // If the saved model is not offered, modelIndex is -1: the spinner keeps its default
            // item, and the helpers hide the warning and enable the controls.
            val modelIndex = models.indexOfFirst { it.id == settings.realtimeModel }
            if (modelIndex >= 0) modelSpinner.setSelection(modelIndex)
            updateModelWarning(modelIndex)
            updateControlsForSelectedModel(modelIndex)

            // An unknown voice leaves the spinner on its default item.
            val voiceIndex = voices.indexOf(settings.voice)
            if (voiceIndex >= 0) voiceSpinner.setSelection(voiceIndex)

            // A threshold of 0.5 becomes progress 50.
            vadThresholdSeekBar.progress = (settings.vadThreshold * 100).toInt()
            vadThresholdLabel.text = "VAD sensitivity (0 = permissive, 1 = strict): ${String.format("%.2f", settings.vadThreshold)}"
            // Progress 0..1900 maps to 100..2000 ms.
            silenceDurationSeekBar.progress = (settings.silenceDurationMs - 100).coerceIn(0, 1900)
            // The label shows the stored value unclamped: 2500 appears as 2500ms while the bar
            // rests at 1900, which saves as 2000.
            silenceDurationLabel.text = "Audio stream cutoff delay: ${settings.silenceDurationMs}ms"
            // Clamped to 0..1000, but the label below still shows the raw stored value.
            prefixPaddingSeekBar.progress = settings.prefixPaddingMs.coerceIn(0, 1000)
            prefixPaddingLabel.text = "Prefix padding: ${settings.prefixPaddingMs}ms"

            interruptResponseSwitch.isChecked = settings.interruptResponse
            createResponseSwitch.isChecked = settings.createResponse
            subtitlesEnabledSwitch.isChecked = settings.subtitlesEnabled
            // Null instructions show as an empty field.
            instructionsEditText.setText(settings.instructions ?: "")

            // Identity comparison is true only when the fallback branch assigned this exact list,
            // not for an equal list sent by the server.
            if (models === FALLBACK_MODELS) {
                Toast.makeText(requireContext(), "Could not reach server - showing defaults (not yet saved)", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Values are read from the widgets, so the request carries whatever is shown, including
     * fallback defaults.
     */
    private fun saveSettings() {
        // Returns silently when nothing is selected or when the selected option has a null id.
        val selectedModel = models.getOrNull(modelSpinner.selectedItemPosition) ?: return
        val selectedModelId = selectedModel.id ?: return
        // An empty voice spinner sends "alloy".
        val selectedVoice = voiceSpinner.selectedItem?.toString() ?: "alloy"

        lifecycleScope.launch {
            try {
                val response = api.updateAiSettings(
                    AiSettingsUpdateRequest(
                        realtimeModel = selectedModelId,
                        voice = selectedVoice,
                        vadThreshold = vadThresholdSeekBar.progress / 100.0,
                        prefixPaddingMs = prefixPaddingSeekBar.progress,
                        silenceDurationMs = silenceDurationSeekBar.progress + 100,
                        interruptResponse = interruptResponseSwitch.isChecked,
                        createResponse = createResponseSwitch.isChecked,
                        // Blank input is sent as null.
                        instructions = instructionsEditText.text?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                        subtitlesEnabled = subtitlesEnabledSwitch.isChecked
                    )
                )
                // The fragment may have been detached while the request was in flight.
                if (!isAdded) return@launch
                // The screen is left only on success; on failure it stays so the user can retry.
                if (response.isSuccessful) {
                    Toast.makeText(requireContext(), "AI settings saved", Toast.LENGTH_SHORT).show()
                    (requireActivity() as MainActivity).showAccountSettingsScreen()
                } else {
                    Toast.makeText(requireContext(), "Could not save AI settings", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Shows the exception message only while the fragment is attached.
                if (isAdded) Toast.makeText(requireContext(), "Save error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        // Used when the settings endpoint can't be reached, so the screen
        // still shows something usable.
        private val FALLBACK_MODELS = listOf(
            AiModelOption(
                id = "gpt-realtime-translate",
                label = "gpt-realtime-translate (dedicated translation endpoint, verified working)",
                broken = false
            )
        )

        /**
         * This order becomes the voice spinner order.
         */
        private val FALLBACK_VOICES = listOf("alloy", "ash", "ballad", "coral", "echo", "sage", "shimmer", "verse")

        /**
         * These map to seek bar positions as follows: threshold 0.5 gives 50, silence 500 ms gives
         * 400 and prefix 300 ms gives 300. The model matches the single fallback entry, so index 0
         * is selected and the session controls are disabled.
         */
        private val FALLBACK_SETTINGS = AiSettings(
            realtimeModel = "gpt-realtime-translate",
            voice = "alloy",
            vadThreshold = 0.5,
            prefixPaddingMs = 300,
            silenceDurationMs = 500,
            interruptResponse = true,
            createResponse = true,
            instructions = null,
            subtitlesEnabled = true
        )
    }
}
