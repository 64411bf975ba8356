/*
 * Carries optional item content, with every field null by default: text, a number with its unit,
 * and photo and video url/id pairs.
 */
package com.dravelix.app.network

data class AddSharedListItemRequest(
    val text: String? = null,
    val additionalText: String? = null,
    val numericValue: Double? = null,
    val unit: String? = null,
    val photoUrl: String? = null,
    val photoPublicId: String? = null,
    val videoUrl: String? = null,
    val videoPublicId: String? = null
)
