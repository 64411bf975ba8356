/*
 * Asks the API to repeat the self-translation for one id, ignoring any failure.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.network.ApiService

internal class SelfTranslationRepeat(
    private val api: ApiService,
    private val id: String,
) {
    suspend fun run() {
        runCatching { api.repeatSelfTranslation(id) }
    }
}
