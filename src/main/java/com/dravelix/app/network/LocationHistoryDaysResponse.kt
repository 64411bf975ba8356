/*
 * One page of history days with paging fields; limit defaults to seven.
 */
package com.dravelix.app.network

data class LocationHistoryDaysResponse(
    val days: List<LocationHistoryDay> = emptyList(),
    val total: Int = 0,
    val limit: Int = 7,
    val offset: Int = 0,
)
