/*
 * Registers a push token with the API. It returns early without a request when there is no stored
 * auth token, and it swallows every exception.
 */
package com.dravelix.app.ui.users

import com.dravelix.app.network.PushTokenRequest
import com.dravelix.app.network.RetrofitClient

internal suspend fun UsersFragment.sendPushToken(token: String) {
    try {
        val authToken = sessionManager.authToken ?: return
        // The client is configured with the auth token before the registration request is sent.
        RetrofitClient.configure(authToken)
        api.registerPushToken(PushTokenRequest(token))
    } catch (e: Exception) {
    }
}
