/*
 * Caches the last plan response and answers plan queries from it; refresh replaces the cache only
 * on success. paidUntilLabel picks a paid-until date from the pending plan, the Stripe
 * subscription or an admin grant.
 */
package com.dravelix.app.billing

import com.dravelix.app.network.PlanResponse
import com.dravelix.app.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Locale

object PlanGate {

    @Volatile private var cached: PlanResponse? = null

    fun current(): PlanResponse? = cached

    suspend fun refresh(): PlanResponse? {
        val resp = runCatching {
            RetrofitClient.create().getPlan()
        }.getOrNull() ?: return cached
        if (!resp.isSuccessful) return cached
        cached = resp.body()
        return cached
    }

    fun locationHistoryDays(): Int? = cached
        ?.limits
        ?.locationHistoryDays

    /**
     * False while no plan is cached, since null is not equal to false.
     */
    fun isFree(): Boolean = cached?.isPremium == false

    suspend fun paidUntilLabel(info: PlanResponse?): String? {
        if (info == null) return null
        val plan = info.plan ?: return null
        if (plan == "FREE") return null

        // A pending plan that is not yet confirmed shows the pending expiry, with time.
        if (info.pendingPlan == plan && info.confirmedPlan != plan) {
            return info.pendingUntil?.let { formatDate(it, withTime = true) }
        }

        val subscription = runCatching {
            RetrofitClient.create().getStripeSubscription()
        }.getOrNull()?.takeIf { it.isSuccessful }?.body()?.subscription

        // Only an active subscription for the same plan supplies the period end; otherwise the
        // admin grant date is used, if any.
        if (subscription != null && subscription.active && subscription.plan == plan) {
            return subscription.currentPeriodEnd?.let { formatDate(it, withTime = false) }
        }

        return info.adminGrantedUntil?.let { formatDate(it, withTime = false) }
    }

    fun formatDate(iso: String, withTime: Boolean): String? {
        // Tries the pattern with milliseconds first, then without; input matching neither gives
        // null.
        val date = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
        ).firstNotNullOfOrNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale.US).parse(iso) }.getOrNull()
        } ?: return null
        return SimpleDateFormat(
            if (withTime) "dd.MM HH:mm" else "dd.MM.yyyy",
            Locale.US,
        ).format(date)
    }

    /**
     * For example "a_b" becomes "A B", and null counts as FREE.
     */
    fun planName(plan: String?): String =
        (plan ?: "FREE").replace('_', ' ').uppercase()

    fun clear() {
        cached = null
    }
}
