/*
 * Both fields default to null, so a name, a cover URL, or both can be set.
 */
package com.dravelix.app.network

data class UpdateContactGroupRequest(val name: String? = null, val coverUrl: String? = null)
