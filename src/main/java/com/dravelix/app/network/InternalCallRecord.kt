/*
 * Holds one call-history entry as decoded from JSON by Gson, whose SerializedName annotations map
 * snake_case keys onto these camelCase properties. Properties without an annotation, id and
 * currency, use their own names as keys. Every field except id and callId is nullable.
 */
package com.dravelix.app.network

import com.google.gson.annotations.SerializedName

/**
 * Times stay as the raw JSON strings, unparsed here. Charges are whole cents, meant to be read
 * alongside currency. Translation figures come as overall values plus separate outgoing ones.
 */
data class InternalCallRecord(
    val id: String,
    @SerializedName("call_id") val callId: String,
    @SerializedName("peer_id") val peerId: String?,
    @SerializedName("peer_name") val peerName: String?,
    @SerializedName("is_outgoing") val isOutgoing: Boolean?,
    @SerializedName("call_type") val callType: String?,
    @SerializedName("final_status") val finalStatus: String?,
    @SerializedName("started_at") val startedAt: String?,
    @SerializedName("connected_at") val connectedAt: String?,
    @SerializedName("ended_at") val endedAt: String?,
    @SerializedName("duration_seconds") val durationSeconds: Int?,
    @SerializedName("charged_cents") val chargedCents: Int?,
    val currency: String?,
    @SerializedName("translation_source_language") val translationSourceLanguage: String?,
    @SerializedName("translation_target_language") val translationTargetLanguage: String?,
    @SerializedName("translation_seconds") val translationSeconds: Int?,
    @SerializedName("translation_charged_cents") val translationChargedCents: Int?,
    @SerializedName("translation_outgoing_seconds") val translationOutgoingSeconds: Int?,
    @SerializedName("translation_outgoing_charged_cents") val translationOutgoingChargedCents: Int?,
    @SerializedName("has_translation_text") val hasTranslationText: Boolean?,
)
