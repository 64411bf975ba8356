/*
 * Pairs a session token with the signed-in user's profile.
 */
package com.dravelix.app.network

data class AuthResponse(
  val token: String,
  val user: UserProfile
)
