/*
 * Wraps one AiSettings value in a single settings field.
 */
package com.dravelix.app.network

data class AiSettingsUpdateResponse(
    val settings: AiSettings
)
