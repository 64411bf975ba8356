/*
 * Carries one required language string, and the class does no checking of its value.
 */
package com.dravelix.app.network

data class CallLanguageRequest(
    val language: String,
)
