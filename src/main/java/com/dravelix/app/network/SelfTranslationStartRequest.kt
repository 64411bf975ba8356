/*
 * Carries one peer id for starting self translation; null is allowed.
 */
package com.dravelix.app.network

data class SelfTranslationStartRequest(val peerId: String?)
