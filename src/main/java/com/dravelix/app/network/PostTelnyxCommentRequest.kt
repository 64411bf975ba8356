/*
 * Carries one comment's text as the request's single body field.
 */
package com.dravelix.app.network

data class PostTelnyxCommentRequest(
    val body: String
)
