package com.dravelix.app.network

/** Тарифы внутренних звонков. */
data class InternalCallRates(
    val incomingCentsPerMinute: Int = 12,
    val outgoingCentsPerMinute: Int = 10,
    val minBalanceCents: Int = 200
)
