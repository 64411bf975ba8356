package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.network.RetrofitClient
import kotlinx.coroutines.launch

/** A submitted number application's review state; once approved, its number can be chosen. */
object PhoneRegistrationStatusDialog {

    /**
     * [status] is shown until the server's answer arrives; [ownerLabel] words it as the user's own request.
     * [onChooseNumber] gets the application id when the user goes on to pick a number.
     */
    fun showStandalone(
        fragment: DialerFragment,
        applicationId: String,
        status: String?,
        ownerLabel: Boolean,
        onChooseNumber: (String) -> Unit,
    ) {
        val prefix = if (ownerLabel) "Your request" else "Request"
        val dialog = AlertDialog.Builder(fragment.requireContext())
            .setTitle("Phone number request")
            .setMessage("$prefix: ${status ?: "submitted for review"}")
            .setPositiveButton("Choose a number") { _, _ -> onChooseNumber(applicationId) }
            .setNegativeButton("Close", null)
            .show()
        val choose = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        choose.isEnabled = status == "approved"
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val application = runCatching { RetrofitClient.create().getPhoneApplication() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()?.takeIf { it.id == applicationId } ?: return@launch
            if (!fragment.isAdded || !dialog.isShowing) return@launch
            dialog.setMessage("$prefix: ${application.status}")
            choose.isEnabled = application.status == "approved"
            fragment.renderPhoneApplicationStatus(application)
        }
    }
}
