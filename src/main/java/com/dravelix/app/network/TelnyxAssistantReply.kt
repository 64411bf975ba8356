/*
 * Carries one assistant reply as a single non-null text string.
 */
package com.dravelix.app.network

data class TelnyxAssistantReply(val reply: String)
