/*
 * Error details from extractErrorInfo: message, optional code, resent flag.
 */
package com.dravelix.app.network

data class ApiErrorInfo(
    val message: String,
    val code: String?,
    val resent: Boolean
)
