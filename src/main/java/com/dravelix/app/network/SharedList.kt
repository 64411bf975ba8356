/*
 * Describes one shared list tied to a chat by type and id.
 */
package com.dravelix.app.network

data class SharedList(
    val id: String,
    val chatType: String,
    val chatId: String,
    val createdBy: String,
    val title: String,
    val description: String? = null,
    val deadlineAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
