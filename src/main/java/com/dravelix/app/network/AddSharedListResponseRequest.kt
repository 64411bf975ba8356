/*
 * Carries optional response content, with every field null by default, and a nullable checked flag
 * in place of additional text.
 */
package com.dravelix.app.network

data class AddSharedListResponseRequest(
    val text: String? = null,
    val numericValue: Double? = null,
    val unit: String? = null,
    val photoUrl: String? = null,
    val photoPublicId: String? = null,
    val videoUrl: String? = null,
    val videoPublicId: String? = null,
    val checked: Boolean? = null
)
