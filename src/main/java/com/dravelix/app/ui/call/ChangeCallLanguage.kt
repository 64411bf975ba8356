package com.dravelix.app.ui.call

import android.widget.Toast
import com.dravelix.app.network.CallLanguageRequest
import com.dravelix.app.network.CallSession
import com.dravelix.app.network.LanguageOption

/**
 * Sends the chosen language for this call and, if the fragment is still
 * shown, re-renders the peer language tag and the translation state from
 * the returned session.
 */
internal suspend fun CallScreenFragment.changeCallLanguage(option: LanguageOption) {
    val session: CallSession? = runCatching {
        api.setCallLanguage(callId, CallLanguageRequest(option.code))
    }.getOrNull()
        ?.takeIf { it.isSuccessful }
        ?.body()
    if (!isAdded || _binding == null) return
    if (session == null) {
        Toast.makeText(requireContext(), "Could not change the language", Toast.LENGTH_SHORT).show()
        return
    }
    renderPeerLanguageTag(session)
    renderTranslationControls(session)
    syncTranslationAudioState(session)
}
