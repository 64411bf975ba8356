/*
 * Carries a list of group ids; an empty list is allowed.
 */
package com.dravelix.app.network

data class SetContactGroupMembershipsRequest(
    val groupIds: List<String>
)
