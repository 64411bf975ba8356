/*
 * Reads the whole content Uri into memory, returning null when openInputStream yields null.
 */
package com.dravelix.app.ui.circle

import android.net.Uri

fun CircleChatFragment.readUploadBytes(uri: Uri): ByteArray? =
  requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
