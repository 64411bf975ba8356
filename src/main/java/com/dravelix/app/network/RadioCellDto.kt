package com.dravelix.app.network

/**
 * Every identifier is nullable, so a partly known cell still fits. cid is a Long, as a 5G cell
 * identity has 36 bits.
 */
data class RadioCellDto(
    val mcc: Int?,
    val mnc: Int?,
    val lac: Int?,
    val cid: Long?,
    val radio: String? = null
)
