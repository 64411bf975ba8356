/*
 * Pairs a date string with a point count that defaults to zero.
 */
package com.dravelix.app.network

data class LocationHistoryDay(val date: String, val pointCount: Int = 0)
