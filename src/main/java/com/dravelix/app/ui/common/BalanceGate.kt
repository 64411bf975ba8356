package com.dravelix.app.ui.common

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.dravelix.app.network.ApiService
import kotlinx.coroutines.launch

/**
 * Gates an action on the user's wallet balance, read from the profile.
 *
 * Routes a button press to one of two handlers depending on what the
 * profile says. If the balance cannot be read, the action is denied and
 * the balance dialog is shown.
 */
object BalanceGate {

    /**
     * The bare balance gate ("balance > 0") - only "have money at all".
     */
    fun check(
        context: Context,
        scope: LifecycleCoroutineScope,
        api: ApiService,
        onDenied: () -> Unit = {},
        onAllowed: () -> Unit,
    ) {
        // The callbacks run in the launched coroutine, so they never run before the profile call
        // returns.
        scope.launch {
            // A thrown call, a non-2xx status or an empty body all leave profile null, and the
            // action is then denied.
            val profile = runCatching { api.getProfile() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            // A zero or negative balance is denied.
            if (profile != null && profile.balanceCents > 0) {
                onAllowed()
            } else {
                // onDenied runs before the dialog opens.
                onDenied()
                TopUpBalanceDialog.show(
                    context = context,
                    balanceCents = profile?.balanceCents ?: 0,
                    balanceCurrency = profile?.balanceCurrency,
                )
            }
        }
    }

    /**
     * Allows the action only if the balance is at least [minCents];
     * otherwise offers a top-up, citing [reason].
     */
    fun checkMinimum(
        context: Context,
        scope: LifecycleCoroutineScope,
        api: ApiService,
        minCents: Long,
        reason: String,
        onDenied: () -> Unit = {},
        onAllowed: () -> Unit,
    ) {
        scope.launch {
            val profile = runCatching { api.getProfile() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            // This check is inclusive: with minCents 500, a balance of exactly 500 is allowed.
            if (profile != null && profile.balanceCents >= minCents) {
                onAllowed()
            } else {
                onDenied()
                // With no profile, the dialog shows a balance of 0 and a null currency.
                TopUpBalanceDialog.show(
                    context = context,
                    balanceCents = profile?.balanceCents ?: 0L,
                    balanceCurrency = profile?.balanceCurrency,
                    reason = reason,
                )
            }
        }
    }
}
