/*
 * Describes one telephone call record read from JSON. Gson maps each snake_case key named in a
 * SerializedName annotation onto its camelCase property. Every field except id is nullable, so
 * code that reads a record must handle a key that is missing or null.
 */
package com.dravelix.app.network

import com.google.gson.annotations.SerializedName

data class PstnCallRecord(
  val id: String,
  @SerializedName("from_number") val fromNumber: String?,
  @SerializedName("to_number") val toNumber: String?,
  @SerializedName("started_at") val startedAt: String?,
  @SerializedName("connected_at") val connectedAt: String?,
  @SerializedName("ended_at") val endedAt: String?,
  @SerializedName("duration_seconds") val durationSeconds: Int?,
  @SerializedName("charged_cents") val chargedCents: Int?,
  val currency: String?,
  @SerializedName("translation_source_language") val translationSourceLanguage: String?,
  @SerializedName("translation_target_language") val translationTargetLanguage: String?,
  @SerializedName("translation_seconds") val translationSeconds: Int?,
  @SerializedName("translation_audio_enabled") val translationAudioEnabled: Boolean?,
  @SerializedName("has_translation_text") val hasTranslationText: Boolean?,
  @SerializedName("translation_charged_cents") val translationChargedCents: Int?,
  @SerializedName("translation_outgoing_seconds") val translationOutgoingSeconds: Int? = null,
  @SerializedName("translation_outgoing_charged_cents") val translationOutgoingChargedCents: Int? = null,
  val direction: String? = null,
)
