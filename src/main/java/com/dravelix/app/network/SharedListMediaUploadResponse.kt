/*
 * Holds three required strings for one upload, url, publicId and resourceType, none with defaults.
 */
package com.dravelix.app.network

data class SharedListMediaUploadResponse(
    val url: String,
    val publicId: String,
    val resourceType: String
)
