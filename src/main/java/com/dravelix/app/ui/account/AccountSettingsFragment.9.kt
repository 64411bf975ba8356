/*
 * Lets the user edit and save their profile, turn off location sharing, open contact-group and
 * location-access dialogs, and confirm logout. The name, country and language inputs, together
 * with the loaded country and language lists, feed one profile update request; on success the
 * session's name and language are updated and the app moves to the users screen. Location calls
 * and dialogs keep the sharing banner up to date. Network work runs in lifecycleScope, and each
 * step checks isAdded before touching the UI or context.
 */
package com.dravelix.app.ui.account

import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.network.CountryOption
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.UpdateProfileRequest
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.ui.groups.ContactGroupsManageDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class AccountSettingsFragment : Fragment() {

    private lateinit var nameInput: EditText
    private lateinit var countrySpinner: Spinner
    private lateinit var languageSpinner: Spinner

    /**
     * Sent unchanged in the profile update, so a null value is passed to UpdateProfileRequest as
     * null.
     */
    private var translationEngine: String? = null
    private lateinit var locationShareBanner: View

    /**
     * Both lists stay empty until filled. While empty, any spinner selection maps to null through
     * getOrNull.
     */
    private var countries: List<CountryOption> = emptyList()
    private var languages: List<LanguageOption> = emptyList()

    /**
     * Holds at most one waiting cover-image callback. A new request replaces an older one that was
     * never answered.
     */
    private var pendingGroupCoverPickCallback: ((Uri) -> Unit)? = null

    // Hands the picked cover image to the callback waiting for it.
    private val pickGroupCoverImageLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val callback = pendingGroupCoverPickCallback
            // Cleared before the callback runs, so a later pick can never reach an earlier caller.
            // A cancelled pick gives a null uri, which drops the callback without calling it.
            pendingGroupCoverPickCallback = null
            if (uri != null) callback?.invoke(uri)
        }


    /**
     * Sends the form to the server, then updates the session and leaves this screen only if the
     * server accepts it.
     */
    private fun saveProfile() {
        val selectedCountryCode =
            if (countrySpinner.selectedItemPosition > 0) {
                countries.getOrNull(countrySpinner.selectedItemPosition - 1)?.code
            } else {
                null
            }
        val selectedLanguage =
            if (languageSpinner.selectedItemPosition > 0) {
                languages.getOrNull(languageSpinner.selectedItemPosition - 1)
            } else {
                null
            }
        val selectedLanguageCode = selectedLanguage?.code


        lifecycleScope.launch {
            try {
                val resp = api.updateProfile(
                    UpdateProfileRequest(
                        display_name = nameInput.text.toString().trim(),
                        country_code = selectedCountryCode,
                        language_code = selectedLanguageCode,
                        translation_engine = translationEngine
                    )
                )

                if (resp.isSuccessful) {
                    val profile = resp.body()
                    profile?.displayName?.let { sessionManager.saveCurrentUserName(it) }
                    // The session keeps code2 instead of the code sent to the server. A blank or
                    // missing code2, or no language selected, stores null.
                    sessionManager.saveMyLanguageCode(selectedLanguage?.code2?.takeIf { it.isNotBlank() })

                    // The request can finish after the fragment is detached, and requireContext or
                    // requireActivity would throw then, so the UI steps are skipped.
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Saved", Toast.LENGTH_SHORT).show()

                        (requireActivity() as MainActivity).showUsersScreen()
                    }
                } else {
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Save failed", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (isAdded) {
                    Toast.makeText(requireContext(), "Save error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Shows the banner when at least one contact has location_allowed and hides it when none do.
     * Failed or thrown requests leave the banner as it was.
     */
    private fun refreshLocationShareBanner() {
        lifecycleScope.launch {
            try {
                val resp = api.getLocationAccessContacts()
                if (!isAdded || !resp.isSuccessful) return@launch
                val contacts = resp.body().orEmpty()
                val any = contacts.any { it.location_allowed }
                locationShareBanner.visibility = if (any) View.VISIBLE else View.GONE
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Hides the banner only when the server confirms the revoke. A failed response and a thrown
     * exception both show the same message.
     */
    private fun stopAllLocationSharing() {
        lifecycleScope.launch {
            try {
                val resp = api.revokeAllLocationAccess()
                if (!isAdded) return@launch
                if (resp.isSuccessful) {
                    locationShareBanner.visibility = View.GONE
                    Toast.makeText(requireContext(), "Location sharing stopped", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "Could not stop location sharing", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                if (!isAdded) return@launch
                Toast.makeText(requireContext(), "Could not stop location sharing", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showLogoutConfirmDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(
            com.dravelix.app.R.layout.dialog_confirm_logout,
            null
        )

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        // A transparent window lets the inflated layout's own background and shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(com.dravelix.app.R.id.logoutCancelButton).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(com.dravelix.app.R.id.logoutConfirmButton).setOnClickListener {
            // The dialog is closed first, then logout runs in a coroutine because performLogout is
            // called from a suspending context.
            dialog.dismiss()

            lifecycleScope.launch {
                performLogout()
            }
        }

        dialog.show()
        // Called after show(), once the dialog has a window to resize.
        capWidthToAppColumn(dialog, requireContext())
    }

    /**
     * The groups dialog cannot start an activity for a result itself. It asks through
     * onRequestCoverImage, which stores its callback and opens the image picker; the picker's
     * result then flows back through pickGroupCoverImageLauncher.
     */
    private fun showContactGroupsDialog() {
        ContactGroupsManageDialog.show(
            context = requireContext(),
            scope = lifecycleScope,
            api = api,
            sessionManager = sessionManager,
            onRequestCoverImage = { callback ->
                pendingGroupCoverPickCallback = callback
                pickGroupCoverImageLauncher.launch("image/*")
            }
        )
    }

    /**
     * The dialog appears at once and its rows are added when the contacts request returns. Closing
     * it refreshes the banner, so changes made inside show up on this screen.
     */
    private fun showLocationAccessDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(com.dravelix.app.R.layout.dialog_location_access, null)

        val contactsList = dialogView.findViewById<LinearLayout>(com.dravelix.app.R.id.locationAccessContactsList)
        val emptyView = dialogView.findViewById<TextView>(com.dravelix.app.R.id.locationAccessEmptyText)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setOnDismissListener { refreshLocationShareBanner() }

        dialogView.findViewById<View>(com.dravelix.app.R.id.locationAccessCloseButton).setOnClickListener {
            dialog.dismiss()
        }

        lifecycleScope.launch {
            try {
                val resp = api.getLocationAccessContacts()
                // A response that is not successful counts as an empty list, so the user sees the
                // empty text instead of an error.
                val contacts = if (resp.isSuccessful) {
                    resp.body().orEmpty()
                } else {
                    emptyList()
                }

                if (!isAdded) return@launch

                emptyView.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE

                contacts.forEach { contact ->
                    addLocationAccessRow(contactsList, contact)
                }
            } catch (_: Exception) {
                // Only thrown exceptions reach here. In that case the empty text and rows are
                // never set.
                if (isAdded) {
                    Toast.makeText(requireContext(), "Could not load contacts", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
        capWidthToAppColumn(dialog, requireContext())
    }

    companion object {
        /** Starts or restarts the cooldown on the "Send again" button. */
        private fun startCooldown(
            timerRef: Ref.ObjectRef<CountDownTimer?>,
            parts: PhoneDialogParts,
            seconds: Int
        ) {
            // Cancelling first stops two timers from writing to the same button.
            timerRef.element?.cancel()
            parts.secondary.isEnabled = false
            timerRef.element = object : CountDownTimer(seconds * 1000L, 1000L) {
                override fun onTick(msLeft: Long) {
                    // (msLeft + 999) / 1000 rounds up to whole seconds, so 29400 ms shows 30 and 1
                    // ms shows 1, never 0.
                    parts.secondary.text = "Send again (${(msLeft + 999) / 1000})"
                }
                override fun onFinish() {
                    // The button is enabled again only here, when the full countdown has finished.
                    parts.secondary.text = "Send again"
                    parts.secondary.isEnabled = true
                }
            }.start()
        }

        /**
         * Sets the color and visibility on every call, so a message always shows in red. A null
         * message leaves the error view visible but empty.
         */
        private fun showError(parts: PhoneDialogParts, message: String?) {
            parts.error.setTextColor(Color.parseColor("#D32F2F"))
            parts.error.visibility = View.VISIBLE
            parts.error.text = message
        }
    }
}
