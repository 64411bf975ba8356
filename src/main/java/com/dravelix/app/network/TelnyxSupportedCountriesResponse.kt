/*
 * Wraps a list of supported country values in a response object.
 */
package com.dravelix.app.network

data class TelnyxSupportedCountriesResponse(
    val countries: List<String>
)
