/*
 * Bundles one shared list with its list of items.
 */
package com.dravelix.app.network

data class SharedListDetailResponse(
    val list: SharedList,
    val items: List<SharedListItem>,
)
