package com.dravelix.app.ui.account

import android.widget.Toast
import com.dravelix.app.network.PhoneVerificationConfirmRequest
import com.dravelix.app.network.extractErrorMessage

/** Sends the entered verification code and applies the result to the phone dialog. */
internal suspend fun confirmPhoneCode(
    fragment: AccountSettingsFragment,
    parts: AccountSettingsFragment.PhoneDialogParts,
    typed: String,
    code: String
) {
        // Exceptions are captured in result, so getOrNull() is null whenever the call threw.
        val result = runCatching {
            fragment.api.confirmPhoneVerificationCode(
                PhoneVerificationConfirmRequest(code)
            )
        }
        if (!fragment.isAdded) return
        // The button is re-enabled on every outcome, but only while the fragment is attached.
        parts.primary.isEnabled = true
        val response = result.getOrNull()?.takeIf { it.isSuccessful }
        val body = response?.body()
        // A 2xx reply with verified false is treated as a wrong code and takes the error path.
        if (body != null && body.verified) {
            // The backend may return the number normalized; fall back to what was typed.
            fragment.applyPhoneVerification(true, body.phoneNumber ?: typed)
            parts.dialog.dismiss()
            Toast.makeText(fragment.requireContext(), "Phone approved", Toast.LENGTH_SHORT).show()
        } else {
            // This is null only when the call threw, which gives the "No connection" text. A
            // non-2xx reply gets the server's message or "Could not check the code".
            val serverMessage = result.getOrNull()?.extractErrorMessage("Could not check the code")
            fragment.showError(parts, serverMessage ?: "No connection to the server")
            // The code field is cleared so the next try starts empty.
            parts.input.text?.clear()
        }
}
