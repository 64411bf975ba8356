/*
 * Pairs the created shared list with a message ID.
 */
package com.dravelix.app.network

data class CreateSharedListResponse(
    val list: SharedList,
    val messageId: String
)
