/*
 * Holds a server id and asset version, both null unless set.
 */
package com.dravelix.app.network

data class ServerConfigResponse(
    val serverId: String? = null,
    val assetVersion: String? = null
)
