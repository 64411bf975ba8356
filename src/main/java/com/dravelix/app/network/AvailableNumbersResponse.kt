/*
 * Wraps the list of available numbers returned in one response.
 */
package com.dravelix.app.network

data class AvailableNumbersResponse(
  val numbers: List<AvailableNumber>
)
