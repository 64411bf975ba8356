/*
 * Wraps a single protocol string in an immutable data-class value.
 */
package com.dravelix.app.network

data class ProtocolRequest(
    val protocol: String
)
