/*
 * Sends one phrase for self-translation and drops any failure, so the caller carries on either
 * way.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.network.ApiService
import com.dravelix.app.network.SelfTranslationTextRequest

suspend fun sendSelfTranslationPhrase(api: ApiService, id: String, phrase: String, rev: Boolean, local: Boolean) {
    // A false local flag is sent as null, not false.
    try { api.sendSelfTranslationText(id, SelfTranslationTextRequest(phrase, rev, if (local) true else null)) } catch (_: Throwable) {}
}
