/*
 * Request body holding one flag, sent under the JSON key continuous.
 */
package com.dravelix.app.network

data class InternalFastModeRequest(
    val continuous: Boolean,
)
