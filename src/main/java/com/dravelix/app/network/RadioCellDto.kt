package com.dravelix.app.network

/**
 * Every identifier is nullable, so a partly known cell still fits.
 */
data class RadioCellDto(
    val mcc: Int?,
    val mnc: Int?,
    val tac: Int?,
    val cid: Int?,
    val type: String? = null
)
