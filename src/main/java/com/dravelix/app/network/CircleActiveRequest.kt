/*
 * Holds a single Boolean, enabled, which has no default and must always be passed.
 */
package com.dravelix.app.network

data class CircleActiveRequest(val enabled: Boolean)
