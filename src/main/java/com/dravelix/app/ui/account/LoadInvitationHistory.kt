package com.dravelix.app.ui.account

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Loads the invitation history and fills the list, unless a newer request superseded this one. */
internal suspend fun loadInvitationHistory(
    fragment: AccountSettingsFragment,
    requestId: Int, historyRequestId: Ref.IntRef, historyList: LinearLayout, historyEmptyText: TextView
) {
        fun logFailure(e: Exception) {
            Log.w("AccountSettingsFragment", "[inviteHistory] request #$requestId failed: ${e.message}")
        }
        val response = try {
            fragment.api.getInvitations()
        } catch (e: Exception) {
            // Best-effort: keep whatever invitations are already on screen.
            logFailure(e)
            // A failed call leaves the list untouched and logs under this request number.
            return
        }
        try {
            // Only the request whose id still matches the shared counter may write to the list;
            // any older one is dropped.
            val isStale = requestId != historyRequestId.element
            // Logs -1 when there is no body, so it can be told apart from an empty list (0).
            val bodyCount = response.body()?.size ?: -1
            Log.d("AccountSettingsFragment", "[inviteHistory] request #$requestId completed - httpStatus=${response.code()} " +
                "itemCount=$bodyCount isAdded=${fragment.isAdded} isStale=$isStale " +
                "outcome=${when {
                    !fragment.isAdded -> "discarded (fragment detached)"
                    isStale -> "discarded (superseded by request #${historyRequestId.element})"
                    !response.isSuccessful -> "discarded (HTTP failure, list preserved)"
                    else -> "accepted"
                }}")
            // Staleness is checked before the HTTP status, so a superseded failure stays silent
            // too.
            if (!fragment.isAdded || isStale) {
                // Ignore stale or detached responses: a newer request
                // already owns the list, or the fragment left the screen.
                return
            }
            if (!response.isSuccessful) {
                // Distinguish a failure from a genuinely empty result: on any
                // non-2xx, keep the existing rows and do not show the empty state.
                return
            }
            // Hide any invitation whose expiry time has already passed, so an
            // expired link never lingers as an active row.
            val active = response.body().orEmpty()
                .filter { !fragment.isInvitationExpiredByTime(it) }
            // The list is rebuilt from scratch. If every returned invitation has expired, the
            // empty state shows.
            historyList.removeAllViews()
            historyEmptyText.visibility = if (active.isEmpty()) View.VISIBLE else View.GONE
            active.forEach { fragment.addInvitationHistoryRow(historyList, it) }
        } catch (e: Exception) {
            // Defensive: a parse/layout problem must not surface as a crash.
            logFailure(e)
        }
}
