/*
 * Pairs a target user id with a Boolean saying whether access is allowed.
 */
package com.dravelix.app.network

data class SetUserAccessRequest(val targetUserId: String, val allowed: Boolean)
