/*
 * Names a call and both sides' languages, each by name and ISO code, all nullable.
 */
package com.dravelix.app.network

data class PstnFastStartRequest(
    val pstnCallId: String,
    val ownLanguageName: String?,
    val ownLanguageIsoCode: String?,
    val peerLanguageName: String?,
    val peerLanguageIsoCode: String?
)
