/*
 * Optional limits on a value's length, allowed values or characters, time, locality and regex
 * pattern; each defaults to null.
 */
package com.dravelix.app.network

data class TelnyxAcceptanceCriteria(
    val maxLength: Int? = null,
    val minLength: Int? = null,
    val acceptableValues: List<String>? = null,
    val acceptableCharacters: String? = null,
    val timeLimit: String? = null,
    val localityLimit: String? = null,
    val regex: String? = null,
)
