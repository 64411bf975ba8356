/*
 * Describes one request record; only id and status are required, and every other field is nullable
 * and defaults to null.
 */
package com.dravelix.app.network

data class MyPhoneRequest(
    val id: String,
    val countryCode: String? = null,
    val numberType: String? = null,
    val requirementGroupId: String? = null,
    val status: String,
    val rejectionComment: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
