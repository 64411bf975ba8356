/*
 * Holds optional numeric caps for a plan; each one defaults to null when not given.
 */
package com.dravelix.app.network

data class PlanLimits(
    val locationHistoryDays: Int? = null,
    val ownCircles: Int? = null,
    val activeGeoAlerts: Int? = null,
    val webInvites: Int? = null,
    val radioGroups: Int? = null,
    val radioMembers: Int? = null
)
