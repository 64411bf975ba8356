/*
 * Sends an invitation-creation request and updates the invite dialog from the outcome. On success
 * the link and id go into the shared refs, the link is shown, and the history reloads under a
 * freshly incremented request id, so older pending history loads are discarded as stale. HTTP 402
 * opens the upgrade dialog, and any other failure re-shows the Create button with a generic toast.
 * A thrown exception, whether from the request or from handling the response, goes through the
 * local failure helper.
 */
package com.dravelix.app.ui.account

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.network.CreateInvitationRequest
import kotlin.jvm.internal.Ref

/** Creates a guest invitation link and shows it in the invite dialog. */
internal suspend fun createInvitation(
    fragment: AccountSettingsFragment,
    seconds: Int, channel: String, allowTranslation: Boolean, guestName: String,
    progress: View, currentLink: Ref.ObjectRef<String?>, currentInvitationId: Ref.ObjectRef<String?>,
    linkText: TextView, resultSection: View, createButton: View,
    historyRequestId: Ref.IntRef, historyList: LinearLayout, historyEmptyText: TextView
) {
        fun showFailure() {
            // Returns early when the fragment is detached, because requireContext would throw
            // then.
            if (!fragment.isAdded) return
            progress.visibility = View.GONE
            createButton.visibility = View.VISIBLE
            // Generic message (no internal/server detail).
            Toast.makeText(
                fragment.requireContext(),
                "Could not create invitation", Toast.LENGTH_SHORT
            ).show()
        }
        val response = try {
            fragment.api.createInvitation(
                CreateInvitationRequest(
                    seconds,
                    channel,
                    allowTranslation,
                    guestName
                )
            )
        } catch (_: Exception) {
            showFailure()
            return
        }
        try {
            // Checked again after the suspending call, since the fragment may have detached while
            // the request ran.
            if (!fragment.isAdded) return
            progress.visibility = View.GONE

            val link = response.body()?.link
            // Needs both a 2xx status and a non-null link, so a 2xx body without a link falls to
            // the generic failure branch.
            if (response.isSuccessful && link != null) {
                currentLink.element = link
                currentInvitationId.element = response.body()?.id
                linkText.text = link
                resultSection.visibility = View.VISIBLE
                // Refresh the history so the new invitation shows up.
                loadInvitationHistory(fragment, ++historyRequestId.element, historyRequestId, historyList, historyEmptyText)
            } else if (response.code() == 402) {
                // Limit reached: show the upgrade prompt for the reported reason
                // and keep the Create button available.
                createButton.visibility = View.VISIBLE
                val code = response.errorBody()?.string().orEmpty()
                // An error body containing "web_invite_limit" picks that reason; anything else,
                // including a missing body read as "", gives "translation_balance".
                val reason = if ("web_invite_limit" in code) "web_invite_limit"
                             else "translation_balance"
                PremiumUpgradeDialog.show(fragment, reason)
            } else {
                // Any other server failure.
                createButton.visibility = View.VISIBLE
                Toast.makeText(
                    fragment.requireContext(),
                    "Could not create invitation", Toast.LENGTH_SHORT
                ).show()
            }
        } catch (_: Exception) {
            showFailure()
        }
}
