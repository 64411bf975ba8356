/*
 * Pairs an own and a target language code, with reverse defaulting to false.
 */
package com.dravelix.app.network

data class SelfTranslationLanguagesRequest(
    val ownCode: String,
    val targetCode: String,
    val reverse: Boolean = false
)
