/*
 * Sends the selected tone id for the fragment's peer, then toasts the outcome and dismisses the
 * dialog only on success.
 */
package com.dravelix.app.ui.location

import android.app.AlertDialog
import android.widget.Toast

import com.dravelix.app.network.SetGeoAlertToneRequest

import kotlin.jvm.internal.Ref

/**
 * Saves the selected alert tone.
 */
suspend fun saveAlertTone(
    fragment: GeoAlertsScreenFragment,
    dialog: AlertDialog,
    selectedId: Ref.ObjectRef<String?>,
) {
    // A thrown error becomes null and counts as a failure.
    val ok = runCatching {
        fragment.api.setGeoAlertTone(fragment.peerId, SetGeoAlertToneRequest(selectedId.element))
    }.getOrNull()
    val success = ok != null && ok.isSuccessful
    // Skips the UI if the fragment detached during the request, since requireContext would then
    // throw.
    if (!fragment.isAdded) return
    if (success) {
        Toast.makeText(fragment.requireContext(), "Alert Tone saved", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    } else {
        Toast.makeText(fragment.requireContext(), "Could not save Alert Tone", Toast.LENGTH_SHORT).show()
    }
}
