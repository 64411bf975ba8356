/*
 * Carries a single flag saying whether text should be shared.
 */
package com.dravelix.app.network

data class TextSharing(
    val share: Boolean
)
