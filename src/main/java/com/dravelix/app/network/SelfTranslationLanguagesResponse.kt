/*
 * All five fields are nullable, and the two ISO fields default to null.
 */
package com.dravelix.app.network

data class SelfTranslationLanguagesResponse(
    val ownIso: String?,
    val ownName: String?,
    val targetName: String?,
    val leftIso: String? = null,
    val rightIso: String? = null
)
