/*
 * Describes one requirement's identity, text, acceptance criteria and applicability.
 */
package com.dravelix.app.network

/**
 * Only id, name and type are required; optional defaults to false, the rest to null.
 */
data class TelnyxRequirement(
    val id: String,
    val name: String,
    val type: String,
    val description: String? = null,
    val example: String? = null,
    val acceptanceCriteria: TelnyxAcceptanceCriteria? = null,
    val appliesTo: List<String>? = null,
    val individualName: String? = null,
    val companyName: String? = null,
    val optional: Boolean = false,
    val requiredFor: List<String>? = null
)
