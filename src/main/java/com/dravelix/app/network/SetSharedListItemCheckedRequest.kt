/*
 * Carries one Boolean, the checked state, as a small request payload.
 */
package com.dravelix.app.network

data class SetSharedListItemCheckedRequest(val checked: Boolean)
