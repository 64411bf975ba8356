/*
 * Maps two-letter language codes to a short upper-case phrase, falling back to the English one.
 */
package com.dravelix.app.domain

object SpeakInPhrases {
    private val PHRASES = mapOf(
        "ru" to "ГОВОРИТЕ НА",
        "en" to "SPEAK IN",
        "he" to "דברו ב",
        "ar" to "تحدث بـ",
        "uk" to "ГОВОРІТЬ",
        "es" to "HABLE EN",
        "fr" to "PARLEZ EN",
        "de" to "SPRECHEN SIE",
        "it" to "PARLA IN",
        "pt" to "FALE EM",
        "nl" to "SPREEK",
        "pl" to "MÓW PO",
        "tr" to "KONUŞUN",
        "zh" to "请说",
        "ja" to "お話しください",
        "ko" to "말씀하세요",
        "hi" to "बोलिए",
        "sv" to "TALA",
        "fi" to "PUHU",
        "el" to "ΜΙΛΗΣΤΕ",
        "cs" to "MLUVTE",
        "hu" to "BESZÉLJEN",
        "id" to "BICARALAH",
        "ro" to "VORBIȚI",
        "vi" to "HÃY NÓI"
    )

    /**
     * Lowercases the code and keeps its first two letters, so "pt-BR" finds "pt"; null, blank or
     * unknown codes get the English phrase.
     */
    fun forLanguage(iso: String?): String {
        val key = iso?.lowercase()?.take(2).orEmpty()
        return PHRASES[key] ?: PHRASES.getValue("en")
    }
}
