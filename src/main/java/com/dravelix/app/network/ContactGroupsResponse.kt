/*
 * Pairs the contact groups with a per-contact membership map; both default to empty when absent.
 */
package com.dravelix.app.network

data class ContactGroupsResponse(
    val groups: List<ContactGroup> = emptyList(),
    val membershipByContactId: Map<String, List<String>> = emptyMap()
)
