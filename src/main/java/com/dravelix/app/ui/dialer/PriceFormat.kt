package com.dravelix.app.ui.dialer

import java.util.Locale

/**
 * Shared formatting for number prices.
 *
 * Rates arrive as raw decimal strings together with an optional currency
 * code. When the code is present and not USD it is shown right after the
 * number; otherwise a dollar sign is shown.
 */
object PriceFormat {

    /** An amount as `$0.00` (no currency or USD) or `0.00 EUR`. */
    fun money(amount: Double, currency: String?): String =
        if (currency.isNullOrBlank() || currency.equals("USD", ignoreCase = true))
            /**
             * Locale.US keeps a dot as the decimal separator on every device, so 0.3 always gives
             * "$0.30".
             */
            String.format(Locale.US, "$%.2f", amount)
        else
            String.format(Locale.US, "%.2f %s", amount, currency)

    /**
     * False when either bound is missing or unparseable, so a single known rate never gets a
     * "from" prefix.
     */
    private fun differs(low: String?, high: String?): Boolean {
        val lo = low?.toDoubleOrNull() ?: return false
        val hi = high?.toDoubleOrNull() ?: return false
        return lo != hi
    }

    /**
     * Recurring monthly rate, e.g. `from $0.30/month`. Returns null when
     * no valid rate was reported.
     */
    fun monthly(low: String?, high: String?, currency: String?): String? {
        // Only the low bound is required; the high bound only decides the "from" prefix.
        val lo = low?.toDoubleOrNull() ?: return null
        val prefix = if (differs(low, high)) "from " else ""
        return "$prefix${money(lo, currency)}/month"
    }

    /**
     * One-time purchase fee, e.g. `$1.99` or `from $1.99`. Returns null
     * when unknown and `"none"` when both bounds are zero.
     */
    fun oneTime(low: String?, high: String?, currency: String?): String? {
        val lo = low?.toDoubleOrNull() ?: return null
        // A missing upper bound counts as zero, so a zero lower bound on its own still yields
        // "none".
        val hi = high?.toDoubleOrNull() ?: 0.0
        // full() matches this "none" value to write "no one-time fee", so the two must stay in
        // step.
        if (lo == 0.0 && hi == 0.0) return "none"
        val prefix = if (differs(low, high)) "from " else ""
        return "$prefix${money(lo, currency)}"
    }

    /**
     * Full one-line price for a pool number:
     * `from $0.30/month + $1.99 one-time purchase fee` /
     * `$0.30/month, no one-time fee`. Returns null only when no monthly
     * rate is known.
     */
    fun full(
        monthlyLow: String?,
        monthlyHigh: String?,
        upfrontLow: String?,
        upfrontHigh: String?,
        currency: String?
    ): String? {
        val monthlyPart = monthly(monthlyLow, monthlyHigh, currency) ?: return null
        val oneTimePart = oneTime(upfrontLow, upfrontHigh, currency)
        return when {
            // An unknown fee leaves just the monthly part, e.g. "$0.30/month".
            oneTimePart == null -> monthlyPart
            oneTimePart == "none" -> "$monthlyPart, no one-time fee"
            else -> "$monthlyPart + $oneTimePart one-time purchase fee"
        }
    }
}
