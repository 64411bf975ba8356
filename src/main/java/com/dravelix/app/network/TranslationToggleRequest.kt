/*
 * Holds an optional enabled flag and an optional mode, both null by default.
 */
package com.dravelix.app.network

data class TranslationToggleRequest(
    val enabled: Boolean? = null,
    val mode: Int? = null
)
