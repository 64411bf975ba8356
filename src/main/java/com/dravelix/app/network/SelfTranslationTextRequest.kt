/*
 * Carries text to translate; reverse and localVoice stay null unless given.
 */
package com.dravelix.app.network

data class SelfTranslationTextRequest(
    val text: String,
    val reverse: Boolean? = null,
    val localVoice: Boolean? = null
)
