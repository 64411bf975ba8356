/*
 * The wifi list is required, while cell and scanAgeMs may be null.
 */
package com.dravelix.app.network

data class RadioSnapshotDto(
    val wifi: List<RadioWifiDto>,
    val cell: RadioCellDto?,
    val scanAgeMs: Long? = null
)
