/*
 * Holds numbers and requests; neither list has a default, so both must be given.
 */
package com.dravelix.app.network

data class MyPhoneNumbersResponse(
    val numbers: List<MyPhoneNumber>,
    val requests: List<MyPhoneRequest>,
)
