/*
 * Holds one translated chat message parsed from JSON; Gson annotations map the snake_case keys
 * onto these properties.
 */
package com.dravelix.app.network

import com.google.gson.annotations.SerializedName

data class InternalTranslationMessage(
    val id: String,
    @SerializedName("speaker_id") val speakerId: String?,
    @SerializedName("speaker_name") val speakerName: String? = null,
    val kind: String? = null,
    val text: String,
    @SerializedName("created_at") val createdAt: String?
)
