/*
 * Pairs a country code with its list of number type options.
 */
package com.dravelix.app.network

data class TelnyxNumberRequirementsResponse(
    val countryCode: String,
    val options: List<TelnyxNumberTypeOption>,
)
