/*
 * Holds the member id strings to add; the list may be empty.
 */
package com.dravelix.app.network

data class AddCircleMembersRequest(
    val memberIds: List<String>
)
