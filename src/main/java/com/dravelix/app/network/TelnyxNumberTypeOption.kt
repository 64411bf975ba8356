/*
 * Pairs a phone number type with its requirements and optional end-user types.
 */
package com.dravelix.app.network

data class TelnyxNumberTypeOption(
    val phoneNumberType: String,
    val requirements: List<TelnyxRequirement>,
    val endUserTypes: List<String>? = null
)
