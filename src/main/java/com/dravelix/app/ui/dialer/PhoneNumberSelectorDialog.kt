/*
 * Shows the numbers the server offers for an approved request as a pick list and buys the one
 * tapped. Both network calls run in the fragment's view-lifecycle scope: the listing is fetched
 * first, then a tap starts the purchase. The purchase sends the same listing entry's prices that
 * its row showed. After a successful purchase the fragment's loadPhoneApplication is called.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.network.PurchaseForRequestBody
import com.dravelix.app.network.RetrofitClient
import kotlinx.coroutines.launch

/** The numbers on offer for an approved request; the one picked is bought at its shown price. */
object PhoneNumberSelectorDialog {

    fun showFromStorage(fragment: DialerFragment, requestId: String) {
        val context = fragment.requireContext()
        val api = RetrofitClient.create()
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // A thrown call, a non-success response and an empty body all end up as null here, so
            // each of them takes the same path below.
            val numbers = runCatching { api.getAvailableNumbers(requestId = requestId) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()?.numbers
            // The fragment may have left its activity while the request ran; in that case nothing
            // is shown.
            if (!fragment.isAdded) return@launch
            if (numbers.isNullOrEmpty()) {
                Toast.makeText(context, "No numbers are on offer for this request right now", Toast.LENGTH_LONG).show()
                return@launch
            }
            // Missing parts are dropped from the row: a number with no location and no monthly
            // cost shows as just the number.
            val rows = numbers.map { n ->
                listOfNotNull(n.phoneNumber, n.location, n.monthlyCost?.let { "${n.currency.orEmpty()} $it/month" }).joinToString(" · ")
            }
            AlertDialog.Builder(context)
                .setTitle("Choose your number")
                .setItems(rows.toTypedArray()) { _, index ->
                    val picked = numbers[index]
                    // This second launch also uses the view-lifecycle scope, so it needs the
                    // fragment's view to still exist when the user taps.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        val bought = runCatching {
                            // Every price in the request comes from the picked entry, so the user
                            // is charged what the row showed.
                            api.purchaseNumberForRequest(
                                PurchaseForRequestBody(requestId, picked.phoneNumber, picked.monthlyCost, picked.upfrontCost, picked.currency),
                            )
                        }.getOrNull()
                        if (!fragment.isAdded) return@launch
                        // Both a thrown call (null) and an answer that is not a success lead to
                        // the failure toast.
                        if (bought?.isSuccessful == true) {
                            Toast.makeText(context, "${picked.phoneNumber} is yours", Toast.LENGTH_LONG).show()
                            fragment.loadPhoneApplication()
                        } else {
                            Toast.makeText(context, "Could not buy the number - please try again", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                .setNegativeButton("Close", null)
                .show()
        }
    }
}
