/*
 * Identifies one shared-list media resource by its public ID and resource type.
 */
package com.dravelix.app.network

data class DiscardSharedListMediaRequest(
    val publicId: String,
    val resourceType: String
)
