/*
 * Pairs two optional number strings, both null unless supplied.
 */
package com.dravelix.app.network

data class IncomingCaller(
    val number: String? = null,
    val calledNumber: String? = null
)
