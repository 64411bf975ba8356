/*
 * One ICE server entry; username and credential are optional and default to null.
 */
package com.dravelix.app.network

data class RemoteIceServer(
    val urls: String,
    val username: String? = null,
    val credential: String? = null,
)
