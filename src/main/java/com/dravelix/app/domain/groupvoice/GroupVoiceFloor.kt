/*
 * Pairs the floor holder's userId with its via value.
 */
package com.dravelix.app.domain.groupvoice

data class GroupVoiceFloor(
    val userId: String,
    val via: String,
)
