/*
 * Bundles a shared list, one item and a list of item responses.
 */
package com.dravelix.app.network

data class SharedListItemDetailResponse(
    val list: SharedList,
    val item: SharedListItem,
    val responses: List<SharedListItemResponse>,
)
