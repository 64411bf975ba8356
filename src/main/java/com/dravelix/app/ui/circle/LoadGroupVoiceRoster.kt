/*
 * Fetches the circle's group voice roster with a bearer token, parsing the JSON body into a
 * response object.
 */
package com.dravelix.app.ui.circle

import com.dravelix.app.network.GroupVoiceRosterResponse
import okhttp3.Request

internal suspend fun CircleChatFragment.loadGroupVoiceRoster(
    token: String
): GroupVoiceRosterResponse? =
    runCatching {
        val request = Request.Builder()
            .url("https://connector.example/api/group-voice/$circleId/roster")
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "ConnectorAndroid")
            .build()
        // use closes the response; a non-success status, missing body or any thrown network or
        // parse error yields null.
        groupVoiceHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            response.body?.string()?.let { body ->
                gson.fromJson(body, GroupVoiceRosterResponse::class.java)
            }
        }
    }.getOrNull()
