/*
 * Pairs a Wi-Fi access point's BSSID with an integer signal level.
 */
package com.dravelix.app.network

data class RadioWifiDto(val bssid: String, val level: Int)
