package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import android.widget.Toast

import com.dravelix.app.network.PstnTranslationStartRequest

import org.json.JSONObject

/** Starts translation for the PSTN call and updates the toggle, or shows the server's error. */
suspend fun PstnCallScreenFragment.startPstnTranslation(
    pstnCallId: String,
    activeGreen: ColorStateList,
    lowBalanceGray: ColorStateList
) {
    // A thrown network error becomes null and takes the failure branch.
    val resp = runCatching {
        api.startPstnTranslation(
            PstnTranslationStartRequest(
                pstnCallId,
                peerLanguageName,
                ownLanguageName,
                ownLanguageIso
            )
        )
    }.getOrNull()
    // Re-enabled on every outcome, before the detach check.
    binding.pstnTranslateToggle.isEnabled = true
    // The fragment may have detached while awaiting; requireContext would then throw.
    if (!isAdded) return
    if (resp?.isSuccessful == true) {
        pstnTranslationOn = true
        syncToggle(activeGreen, lowBalanceGray, binding.pstnTranslateToggle, true)
        showChatPanel()
        startTranslationTimer()
    } else {
        // Reads the JSON "error" field; a missing, blank or unparseable one falls back to the
        // generic message.
        val err = resp?.errorBody()?.string()?.let {
            runCatching { JSONObject(it).optString("error") }.getOrNull()
        }?.takeIf { it.isNotBlank() } ?: "Could not start translation"
        Toast.makeText(requireContext(), err, Toast.LENGTH_LONG).show()
    }
}
