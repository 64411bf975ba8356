/*
 * One ICE server entry: its URLs, plus a username and credential that default to null.
 */
package com.dravelix.app.domain

data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null
)
