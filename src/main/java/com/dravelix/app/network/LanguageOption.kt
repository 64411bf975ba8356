/*
 * Describes a selectable language by code, display name and optional icon.
 */
package com.dravelix.app.network

data class LanguageOption(
    val code: String,
    val name: String,
    val iconUrl: String? = null,
    val code2: String? = null,
    val iso639_3: String = ""
)
