/*
 * Names the pstnCallId to start; every language name and ISO code is optional and defaults to
 * null.
 */
package com.dravelix.app.network

data class PstnTranslationStartRequest(
    val pstnCallId: String,
    val sourceLanguageName: String? = null,
    val targetLanguageName: String? = null,
    val targetLanguageIsoCode: String? = null,
    val sourceLanguageIsoCode: String? = null,
)
