/*
 * One translated message; Gson fills createdAt from the nullable created_at key.
 */
package com.dravelix.app.network

import com.google.gson.annotations.SerializedName

data class PstnTranslationMessage(
    val id: String,
    val text: String,
    @SerializedName("created_at") val createdAt: String?,
)
