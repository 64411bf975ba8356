/*
 * Immutable record of one call: caller, callee, status, timestamp strings, translation settings
 * and call kind.
 */
package com.dravelix.app.network

/**
 * Only id, callerId, calleeId and status lack defaults; everything else may be left out.
 */
data class CallSession(
    val id: String,
    val callerId: String,
    val callerName: String? = null,
    val calleeId: String,
    val status: String,
    val createdAt: String? = null,
    val acceptedAt: String? = null,
    val endedAt: String? = null,
    val updatedAt: String? = null,
    val translationEnabled: Boolean = false,
    val callerTranslationMode: Int = 0,
    val calleeTranslationMode: Int = 0,
    val callerLanguage: String? = null,
    val calleeLanguage: String? = null,
    val autoDeclinedReason: String? = null,
    /** Defaults to "audio". */
    val callType: String = "audio",
    val callSource: String? = null
)
