/*
 * Holds sign-in or sign-up credentials, plus an optional display name and device id.
 */
package com.dravelix.app.network

data class AuthRequest(
  val email: String,
  val password: String,
  val displayName: String? = null,
  val deviceId: String? = null
)
