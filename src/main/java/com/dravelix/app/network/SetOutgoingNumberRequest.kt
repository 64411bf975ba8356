/*
 * Wraps the single number id to set as the outgoing number.
 */
package com.dravelix.app.network

data class SetOutgoingNumberRequest(val numberId: String)
