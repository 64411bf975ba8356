package com.dravelix.app.ui.chat

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.domain.AudioProcessingPrefs
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.domain.WebRtcFactoryPool
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.ui.groups.ContactGroupPickerDialog
import com.dravelix.app.util.AudioPermissionHelper
import java.text.SimpleDateFormat
import kotlinx.coroutines.launch

/**
 * Holds one peer's identity and profile data and builds a peer info dialog that edits group
 * membership, audio processing, text sharing and self translation for that peer.
 */
class ChatFragment : Fragment() {
    /**
     * Must be assigned before showPeerInfoDialog runs; it keys the group checkboxes, the text
     * sharing request and the lookup in the user list.
     */
    private lateinit var peerId: String
    private var peerName: String? = null

    /**
     * Gives the dialog its first language label, and is the fallback when the user list gives no
     * language for the peer.
     */
    private var peerLanguageCode: String? = null

    private var peerAvatarPath: String? = null

    /**
     * Must be initialised before ensureMicrophonePermission or the self translation button is
     * used, or the lateinit access throws.
     */
    private lateinit var voiceInputPermissionHelper: AudioPermissionHelper

    // Parses a UTC ISO-8601 timestamp and formats it in the device's time zone.
    private fun formatAbsoluteTimestamp(iso: String): String {
        return try {
            // The pattern covers exactly 19 characters, so the input is cut to that length and
            // fractional seconds or a zone suffix are dropped; 12:00:00 in the input prints as
            // 14:00 on a device at UTC+2.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            val parsed = sdf.parse(iso.substring(0, minOf(19, iso.length))) ?: return "Unknown"
            val out = SimpleDateFormat("d MMM yyyy, HH:mm", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getDefault()
            }
            out.format(parsed)
        } catch (_: Exception) { "Unknown" }
    }

    /**
     * Lets callers outside this class request microphone access through the same helper the dialog
     * uses.
     */
    fun ensureMicrophonePermission(onGranted: () -> Unit) {
        voiceInputPermissionHelper.ensurePermission(this, onGranted)
    }

    private fun showPeerInfoDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_peer_info, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        (dialog.window?.setBackgroundDrawableResource(android.R.color.transparent))

        dialogView.findViewById<TextView>(R.id.peerInfoName).text = peerName
        ContactUiUtils.loadAvatarInto(
            viewLifecycleOwner.lifecycleScope,
            resources,
            { isAdded },
            dialogView.findViewById(R.id.peerInfoAvatar),
            peerAvatarPath
        )

        val countryView = dialogView.findViewById<TextView>(R.id.peerInfoCountry)
        val languageView = dialogView.findViewById<TextView>(R.id.peerInfoLanguage)
        val languageFlag = dialogView.findViewById<ImageView>(R.id.peerInfoLanguageFlag)
        // The country is always shown as a placeholder at first; the coroutine at the end of this
        // method fills it in.
        countryView.text = "..."
        // The cached list may not have the code before the refresh below, so this can show the
        // placeholder at first.
        languageView.text = LanguageRepository.get(peerLanguageCode)?.name ?: "..."

        val groupContainer = dialogView.findViewById<LinearLayout>(R.id.peerInfoGroupList)
        // Checkbox changes only take effect when Save calls saveGroupSelection; Close discards
        // them.
        ContactGroupPickerDialog.bindGroupCheckboxes(
            requireContext(), groupContainer, viewLifecycleOwner.lifecycleScope, api, sessionManager, peerId
        )

        val noiseSwitch = dialogView.findViewById<SwitchCompat>(R.id.peerInfoNoiseSwitch)
        noiseSwitch.isChecked = AudioProcessingPrefs.noiseSuppression(requireContext())
        // The new value is stored before WebRtcFactoryPool is invalidated, so anything read after
        // invalidation sees it.
        noiseSwitch.setOnCheckedChangeListener { _, isChecked ->
            AudioProcessingPrefs.setNoiseSuppression(requireContext(), isChecked)
            WebRtcFactoryPool.invalidate(requireContext())
        }

        val echoSwitch = dialogView.findViewById<SwitchCompat>(R.id.peerInfoEchoSwitch)
        echoSwitch.isChecked = AudioProcessingPrefs.echoCancellation(requireContext())
        echoSwitch.setOnCheckedChangeListener { _, isChecked ->
            AudioProcessingPrefs.setEchoCancellation(requireContext(), isChecked)
            WebRtcFactoryPool.invalidate(requireContext())
        }

        // Text sharing stays disabled until the current setting is loaded; sharing is assumed on if it can't be.
        val textShareSwitch = dialogView.findViewById<SwitchCompat>(R.id.peerInfoTextShareSwitch)
        textShareSwitch.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            // A thrown call, a non-success response or an empty body all become null and fall back
            // to sharing on.
            val current = kotlin.runCatching { api.getTextSharing(peerId) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            val isShared = current?.share ?: true
            if (!isAdded) return@launch
            textShareSwitch.isChecked = isShared
            textShareSwitch.isEnabled = true
            // The listener is attached only after isChecked is set, so setting the loaded value
            // does not send an update.
            textShareSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                viewLifecycleOwner.lifecycleScope.launch {
                    updatePeerShareSetting(buttonView, isChecked)
                }
            }
        }

        dialogView.findViewById<View>(R.id.peerInfoSaveButton).setOnClickListener {
            // Saving runs in the fragment's view scope, so it keeps going after the dialog is
            // dismissed.
            dialog.dismiss()
            ContactGroupPickerDialog.saveGroupSelection(
                requireContext(), groupContainer, viewLifecycleOwner.lifecycleScope,
                api, sessionManager, peerId
            )
        }

        dialogView.findViewById<View>(R.id.peerInfoCloseButton).setOnClickListener { dialog.dismiss() }

        dialogView.findViewById<View>(R.id.peerInfoSelfTranslationButton).setOnClickListener {
            dialog.dismiss()
            // The self translation dialog gets the fragment's permission helper, so microphone
            // access is checked before it records.
            SelfTranslationDialog.show(this@ChatFragment, peerId) { onGranted ->
                voiceInputPermissionHelper.ensurePermission(this@ChatFragment, onGranted)
            }
        }

        dialog.show()
        // Called after show so the dialog window exists when its width is capped.
        dialog.capWidthToAppColumn(requireContext())

        // Refresh the language list, then look up the peer's country and language from the user list.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed refresh is ignored; lookups then use whatever the repository already holds.
            try { LanguageRepository.refresh(api) } catch (_: Throwable) {}
            val resolvedLanguageCode = peerLanguageCode
            var userCountry: String? = null
            var userLanguage: String? = resolvedLanguageCode
            try {
                val response = api.getUsers()
                if (response.isSuccessful) {
                    val users = response.body().orEmpty()
                    val user = users.find { it.id == peerId }
                    if (user != null) {
                        userCountry = user.country_code
                        // Prefers languageCode, then language_code, then the stored
                        // peerLanguageCode; if the peer is missing or the call fails, the stored
                        // code stays.
                        userLanguage = user.languageCode ?: user.language_code ?: peerLanguageCode
                    }
                }
            } catch (_: Exception) {}
            // The labels are only written while the fragment is attached and the dialog is still
            // open.
            if (!isAdded || !dialog.isShowing) return@launch
            // A two-letter code such as "FR" becomes its display name in the device locale; a
            // blank code or blank name shows "Unknown".
            countryView.text = userCountry?.takeIf { it.isNotBlank() }
                ?.let { java.util.Locale("", it).displayCountry }?.takeIf { it.isNotBlank() }
                ?: "Unknown"
            val resolvedLanguage = LanguageRepository.get(userLanguage)
            languageView.text = resolvedLanguage?.name ?: "Unknown"
            // The flag is only made visible and loaded when the resolved language has a non-blank
            // icon URL, which also makes the !! below non-null.
            if (resolvedLanguage?.iconUrl.isNullOrBlank().not()) {
                languageFlag.visibility = View.VISIBLE
                ContactUiUtils.loadCircularImage(
                    viewLifecycleOwner.lifecycleScope,
                    resources,
                    { isAdded },
                    languageFlag,
                    resolvedLanguage!!.iconUrl
                )
            }
        }
    }

}
