package com.dravelix.app.ui.account

import android.graphics.Color
import android.os.CountDownTimer
import android.view.View
import com.dravelix.app.network.PhoneVerificationSendRequest
import com.dravelix.app.network.extractErrorMessage
import kotlin.jvm.internal.Ref

/** Requests a new verification code for the phone in the open dialog. */
internal suspend fun AccountSettingsFragment.resendPhoneCode(
    parts: AccountSettingsFragment.PhoneDialogParts,
    number: String,
    timer: Ref.ObjectRef<CountDownTimer?>
) {
    // A thrown network failure becomes null and is reported as no connection, while a non-2xx
    // response keeps the backend's own message.
    val response = runCatching { api.sendPhoneVerificationCode(PhoneVerificationSendRequest(number)) }.getOrNull()
    // The fragment may have been detached during the request, so stop before touching its views.
    if (!isAdded) return
    if (response == null || !response.isSuccessful) {
        val message = response?.extractErrorMessage("Could not send the code") ?: "No connection to the server"
        showError(parts, message)
        // A failed send still starts a 15-second cooldown.
        startCooldown(timer, parts, 15)
    } else {
        parts.error.setTextColor(Color.parseColor("#2E7D32"))
        parts.error.visibility = View.VISIBLE
        // Show a confirmation and start the timer with the cooldown the backend reports.
        parts.error.text = "A new code was sent"
        // A missing body or field falls back to 60 seconds.
        val cooldown = response.body()?.resendAfterSeconds ?: 60
        startCooldown(timer, parts, cooldown)
    }
}
