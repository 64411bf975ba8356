package com.dravelix.app.network

/** Ответ с данными входящего звонящего. */
data class IncomingCallerResponse(
    val caller: IncomingCaller? = null
)
