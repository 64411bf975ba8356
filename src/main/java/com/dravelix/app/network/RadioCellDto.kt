package com.dravelix.app.network

/**
 * Every identifier is nullable, so a partly known cell still fits.
 */
data class RadioCellDto(
    val mcc: Int?,
    val mnc: Int?,
    val lac: Int?,
    val cid: Int?,
    val radio: String? = null
)
