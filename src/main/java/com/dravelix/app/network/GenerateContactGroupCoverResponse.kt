/*
 * Carries an optional preview URL for a generated contact group cover.
 */
package com.dravelix.app.network

data class GenerateContactGroupCoverResponse(
    val previewUrl: String? = null,
)
