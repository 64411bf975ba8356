package com.dravelix.app.ui.common

import java.util.Locale

/**
 * Formats a wallet balance (stored in MINOR units, i.e. cents) into a
 * human-readable string for display only.
 */
object BalanceFormat {
    fun format(cents: Long, currency: String?): String {
        // Locale.US keeps the dot as the decimal mark, e.g. 12345 cents gives "123.45".
        val amount = "%.2f".format(java.util.Locale.US, cents / 100.0)
        // Other codes follow the amount; a null currency prints "USD".
        return when (currency?.uppercase(Locale.US)) {
            "USD" -> "$$amount"
            "EUR" -> "€$amount"
            "GBP" -> "£$amount"
            else -> "$amount ${currency ?: "USD"}"
        }
    }
}
