/*
 * Carries a single keypad digit, held as a string rather than a character.
 */
package com.dravelix.app.network

data class PstnDtmfRequest(
    val digit: String
)
