/*
 * Asks the server to start two-way translation for a call, then updates the fragment's state from
 * the response. On success it turns translation on if it is not already on, starts audio playback
 * unless audio is already on, and marks outgoing translation on. On failure it unlocks the mode
 * toggles, stops playback if it is running and shows the server's error or a default message.
 */
package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import android.widget.Toast
import com.dravelix.app.network.PstnTranslationStartRequest
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun PstnCallScreenFragment.startPstnTwoWayTranslation(
    stopAudioPlayback: Ref.ObjectRef<() -> Unit>,
    startAudioPlayback: Ref.ObjectRef<(String) -> Unit>,
    pstnCallId: String,
    pressedAt: Long,
    activeGreen: ColorStateList,
    lowBalanceGray: ColorStateList,
) {
    // A thrown request error becomes null here and is handled like an unsuccessful response.
    val resp = runCatching {
        api.startPstnTwoWayTranslation(
            PstnTranslationStartRequest(
                pstnCallId = pstnCallId,
                sourceLanguageName = peerLanguageName,
                targetLanguageName = ownLanguageName,
                targetLanguageIsoCode = ownLanguageIso,
                sourceLanguageIsoCode = peerLanguageIso,
            ),
        )
    }.getOrNull()
    // The fragment may have been detached while the request was suspended, so the UI is not
    // touched after that.
    if (_binding == null || !isAdded) return
    if (resp?.isSuccessful == true) {
        if (!pstnTranslationOn) {
            pstnTranslationOn = true
            syncToggle(activeGreen, lowBalanceGray, binding.pstnTranslateToggle, wantsOn = true)
            showChatPanel()
            startTranslationTimer()
        }
        if (!pstnAudioOn) startAudioPlayback.element.invoke(pstnCallId)
        pstnOutgoingOn = true
        startOutgoingTimer()
        originalOff(true)
        refreshModeToggles(activeGreen, lowBalanceGray)
        unlockModesAfter(activeGreen, lowBalanceGray, minMs = 3500L, startedAtMs = pressedAt)
    } else {
        modesLocked = false
        modesUnlockJob?.cancel()
        refreshModeToggles(activeGreen, lowBalanceGray)
        val msg = resp?.errorBody()?.string()
            ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: "Could not start two-way translation"
        if (pstnAudioOn) stopAudioPlayback.element.invoke()
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    }
}
