/*
 * One conversation entry pairing a role label with its text content.
 */
package com.dravelix.app.network

data class TelnyxAssistantTurn(val role: String, val content: String)
