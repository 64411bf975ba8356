/*
 * Returns group ids, defaulting to an empty list instead of null.
 */
package com.dravelix.app.network

data class SetContactGroupMembershipsResponse(
    val groupIds: List<String> = emptyList()
)
