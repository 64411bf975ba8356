package com.dravelix.app.domain.telephony

/**
 * The log tag is file-private, so other files in this package can declare their own TAG.
 */
private const val TAG = "TelnyxLine"
