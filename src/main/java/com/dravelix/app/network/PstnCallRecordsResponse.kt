/*
 * Wraps the list of call records found under the JSON key calls.
 */
package com.dravelix.app.network

data class PstnCallRecordsResponse(
  val calls: List<PstnCallRecord>,
)
