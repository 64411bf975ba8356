/*
 * Request payload whose single flag turns circle location sharing on or off.
 */
package com.dravelix.app.network

data class CircleShareLocationRequest(val enabled: Boolean)
