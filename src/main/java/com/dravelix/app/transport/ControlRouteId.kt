/*
 * Names of forced control routes; lowercased, each must match a policy routeId.
 */
package com.dravelix.app.transport

enum class ControlRouteId { SERVER1, SERVER2, ROUTE4 }
