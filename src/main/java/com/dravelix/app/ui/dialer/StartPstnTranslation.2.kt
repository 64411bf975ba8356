package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import android.widget.Toast
import com.dravelix.app.network.PstnTranslationStartRequest
import org.json.JSONObject

internal suspend fun PstnCallScreenFragment.startPstnTranslation(
    pstnCallId: String,
    activeGreen: ColorStateList,
    lowBalanceGray: ColorStateList,
) {
    // A thrown request error becomes a null response and is reported as a failure.
    val resp = runCatching {
        api.startPstnTranslation(
            PstnTranslationStartRequest(
                pstnCallId = pstnCallId,
                peerLanguage = peerLanguageName,
                ownLanguage = ownLanguageName,
                ownLanguageISO = ownLanguageIso,
            ),
        )
    }.getOrNull()
    // Returns if the fragment was detached while the request was suspended, since requireContext
    // would throw.
    if (!isAdded) return
    if (resp?.isSuccessful == true) {
        pstnTranslationOn = true
        onViewCreatedSyncToggle(activeGreen, lowBalanceGray, binding.pstnTranslateToggle, on = true)
        showChatPanel()
        onViewCreatedStartTranslationTimer()
    } else {
        // Uses the server's non-blank "error" field when the body parses as JSON, otherwise the
        // fixed text.
        val msg = resp?.errorBody()?.string()
            ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: "Could not start translation"
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    }
}
