/*
 * Holds the contact-group ids, with list position giving the order to apply.
 */
package com.dravelix.app.network

data class ReorderContactGroupsRequest(val orderedIds: List<String>)
