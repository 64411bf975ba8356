/*
 * Bills a finished call through the API and saves either a last-call cost line or an unavailable
 * marker. When a PSTN call id is given, it then reports the duration and charge to the translation
 * finalize endpoint.
 */
package com.dravelix.app.ui.dialer

import android.content.Context

import com.dravelix.app.data.LastCallCostStore
import com.dravelix.app.network.ChargeCallRequest
import com.dravelix.app.network.PstnTranslationFinalizeRequest

suspend fun PstnCallScreenFragment.chargeForThisCall(
    number: String,
    seconds: Long,
    ctx: Context,
    pstnCallId: String?
) {
    // Thrown exceptions and unsuccessful responses both become null.
    val resp = runCatching { api.chargeCall(ChargeCallRequest(number, seconds, callId)) }.getOrNull()
        ?.let { if (it.isSuccessful) it.body() else null }

    if (resp != null) {
        // Cents become dollars, so 1234 gives "$12.34".
        val amountStr = "\$%.2f".format(resp.chargedCents / 100.0)
        // The duration shows as minutes:seconds, so 125 seconds gives "02:05".
        LastCallCostStore.saveText(
            ctx,
            "Last call ($number, ${"%02d:%02d".format(seconds / 60, seconds % 60)}): $amountStr ${resp.currency}"
        )
    } else {
        LastCallCostStore.saveUnavailable(ctx, number)
    }

    pstnCallId?.let { id ->
        runCatching {
            // If billing failed, this reports 0 cents in USD; errors from this call are ignored.
            api.finalizePstnTranslationCall(
                PstnTranslationFinalizeRequest(
                    id,
                    seconds,
                    resp?.chargedCents ?: 0L,
                    resp?.currency ?: "USD"
                )
            )
        }
    }
}
