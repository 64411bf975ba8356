/*
 * Turns a language code into a speech-recognition tag: it checks the shape against one pattern,
 * passes hyphenated tags through, and expands a bare language to a default regional tag from the
 * candidate list.
 */
package com.dravelix.app.domain.speech

/** Resolves Android language codes to concrete speech-recognition BCP-47 tags. */
object SpeechLanguageResolver {
  val BROAD_LANGUAGE_CANDIDATES: List<String> = listOf(
    "en-US", "ru-RU", "uk-UA", "de-DE", "fr-FR", "es-ES", "it-IT", "pt-BR", "pt-PT",
    "pl-PL", "tr-TR", "ar-SA", "he-IL", "hi-IN", "ja-JP", "ko-KR", "zh-CN", "vi-VN",
    "th-TH", "id-ID", "ms-MY", "nl-NL", "sv-SE", "nb-NO", "da-DK", "fi-FI", "cs-CZ",
    "sk-SK", "hu-HU", "ro-RO", "bg-BG", "el-GR", "hr-HR", "sr-RS", "sl-SI", "lt-LT",
    "lv-LV", "et-EE", "fa-IR", "ur-PK", "bn-BD", "ta-IN", "sw-KE", "az-AZ", "ka-GE",
    "hy-AM", "kk-KZ", "uz-UZ", "af-ZA", "ca-ES", "eu-ES"
  )

  /**
   * Keyed by the part before the hyphen; associateBy keeps the last match, so "pt" maps to
   * "pt-PT", not "pt-BR".
   */
  private val DEFAULT_TAG_BY_BARE_LANGUAGE: Map<String, String> = BROAD_LANGUAGE_CANDIDATES
    .associateBy { it.substringBefore('-') }

  fun isValidLanguageTag(code: String?): Boolean =
    code != null && VALID_LANGUAGE_TAG.matches(code.trim())

  fun resolveBcp47(code: String): String? {
    val trimmed = code.trim()
    if (!VALID_LANGUAGE_TAG.matches(trimmed)) return null
    // A regional tag keeps its original case.
    if (trimmed.contains('-')) return trimmed
    // Lookup is lower-cased, so "PT" gives "pt-PT"; an unlisted bare code such as "xx" is returned
    // unchanged.
    return DEFAULT_TAG_BY_BARE_LANGUAGE[trimmed.lowercase()] ?: trimmed
  }

  /**
   * Allows one optional subtag only, so "zh-Hans-CN" is rejected.
   */
  private val VALID_LANGUAGE_TAG = Regex("^[a-zA-Z]{2,3}(-[a-zA-Z0-9]{2,8})?$")
}
