/*
 * Carries the URL of an avatar image after upload.
 */
package com.dravelix.app.network

data class AvatarUploadResponse(
  val avatarUrl: String
)
