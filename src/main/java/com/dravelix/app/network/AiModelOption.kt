/*
 * Describes one selectable model by id and label; broken defaults to false.
 */
package com.dravelix.app.network

data class AiModelOption(
    val id: String,
    val label: String,
    val broken: Boolean = false
)
