/*
 * Pairs the current settings with the model and voice choices on offer.
 */
package com.dravelix.app.network

data class AiSettingsResponse(
    val settings: AiSettings,
    val availableModels: List<AiModelOption>,
    val availableVoices: List<String>
)
