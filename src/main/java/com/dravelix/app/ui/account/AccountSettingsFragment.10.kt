/*
 * A settings screen lets the user toggle, per contact, whether their location is shared, and
 * creates, shares and manages invitation links for external guests. Turning a contact's switch on
 * first passes through the location permission helper, starts the foreground location service and
 * asks for a sharing duration; the switch goes back to its old state if the server call fails. The
 * invite dialog keeps the latest invitation id and link in local variables that its create, share,
 * copy and email handlers all read. Its history list reloads after each create, remove or email
 * send, and a sequence counter lets only the newest load draw the list.
 */
package com.dravelix.app.ui.account

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.data.LocationForegroundService
import com.dravelix.app.network.CreateInvitationRequest
import com.dravelix.app.network.LocationAccessContact
import com.dravelix.app.network.SendInvitationEmailRequest
import com.dravelix.app.network.SetLocationAccessRequest
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.util.LocationPermissionHelper
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Both flows read results and update views from coroutines on lifecycleScope, and each checks
 * isAdded before touching the context or views once a network call returns.
 */
class AccountSettingsFragment : Fragment() {

    /**
     * Declared lateinit, so it must be assigned before any location switch is turned on, because
     * the check-on branch calls it at once.
     */
    private lateinit var locationPermissionHelper: LocationPermissionHelper
    /**
     * Holds the switch whose turn-on is waiting for the permission result from
     * locationPermissionHelper.
     */
    private var pendingLocationSwitch: Switch? = null

    /**
     * Inflates one row per contact into the container and binds the contact's name, avatar and
     * current sharing state; the switch listener then drives all later server updates for that
     * contact.
     */
    private fun addLocationAccessRow(container: LinearLayout, contact: LocationAccessContact) {
        val row = LayoutInflater.from(requireContext()).inflate(R.layout.find_friend_result_item, container, false)
        row.findViewById<TextView>(R.id.resultName).text = contact.displayLabel
        ContactUiUtils.loadAvatarInto(
            lifecycleScope, resources, { isAdded },
            row.findViewById(R.id.resultAvatar), contact.avatar_url
        )
        val toggle = row.findViewById<Switch>(R.id.resultAccessSwitch)
        // The initial state is set before the listener is attached, so filling in the row never
        // sends a request.
        toggle.isChecked = contact.location_allowed
        toggle.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // Recorded before the permission request, so the switch stays known while the
                // permission flow is still running.
                pendingLocationSwitch = toggle
                // The block runs only once foreground location permission is granted; until then
                // nothing is sent to the server.
                locationPermissionHelper.ensurePermission(this) {
                    LocationForegroundService.start(requireContext())
                    // The empty callback means the duration picker does not wait for the
                    // background-permission result.
                    locationPermissionHelper.ensureBackgroundPermission(this) { }
                    showLocationDurationPicker(contact, toggle)
                }
            } else {
                // Turning access off needs no permission or duration, so a null duration goes
                // straight to the server.
                setLocationAccessForContact(contact, allowed = false, switchView = toggle, durationSeconds = null)
            }
        }
        container.addView(row)
    }

    /**
     * Shows the duration choices. Picking one sends the grant, and cancelling without a pick turns
     * the switch back off.
     */
    private fun showLocationDurationPicker(contact: LocationAccessContact, switchView: Switch) {
        val durations = arrayOf("1 hour", "3 hours", "6 hours", "24 hours", "2 days", "3 days", "7 days", "14 days", "1 month")
        // Parallel to durations by index and given in seconds: picking "24 hours" gives which = 3,
        // so values[3] = 86400 is sent.
        val values = intArrayOf(3600, 10800, 21600, 86400, 172800, 259200, 604800, 1209600, 2592000)
        // Set by the item click so the cancel listener does not uncheck a switch whose duration
        // was already chosen.
        var selected = false
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Allow location access for")
            .setItems(durations) { _, which ->
                selected = true
                setLocationAccessForContact(contact, allowed = true, switchView = switchView, durationSeconds = values[which])
            }
            .setOnCancelListener { if (!selected) switchView.isChecked = false }
            .show()
        // Called after show(), once the dialog has a window whose width can be changed.
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * Sends one access change. On an unsuccessful response or an exception it shows a toast and
     * sets the switch back to the opposite of what was requested, so the switch matches the
     * server's state.
     */
    private fun setLocationAccessForContact(
        contact: LocationAccessContact,
        allowed: Boolean,
        switchView: Switch,
        durationSeconds: Int?
    ) {
        lifecycleScope.launch {
            try {
                val response = api.setLocationAccess(
                    SetLocationAccessRequest(
                        contact.id,
                        allowed,
                        durationSeconds
                    )
                )
                // An HTTP error comes back as a normal response and is handled here; the catch
                // below handles transport or parsing failures.
                if (!response.isSuccessful && isAdded) {
                    Toast.makeText(requireContext(), "Could not update location access", Toast.LENGTH_SHORT).show()
                    switchView.isChecked = !allowed
                }
            } catch (_: Exception) {
                // If the fragment was detached while the request ran, there is no context for a
                // toast, so the failure is dropped silently.
                if (isAdded) {
                    Toast.makeText(requireContext(), "Could not update location access", Toast.LENGTH_SHORT).show()
                    switchView.isChecked = !allowed
                }
            }
        }
    }

    /**
     * Builds the invite dialog. All handlers defined below share currentInvitationId,
     * currentInviteLink and historyLoadSeq through closure, so these live for as long as this
     * dialog does.
     */
    private fun showInviteExternalUserDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_invite_external_user, null)
        val durationSpinner = dialogView.findViewById<Spinner>(R.id.inviteDurationSpinner)
        val channelSwitch = dialogView.findViewById<Switch>(R.id.inviteChannelSwitch)
        val channelLabel = dialogView.findViewById<TextView>(R.id.inviteChannelLabel)
        val translationSwitch = dialogView.findViewById<Switch>(R.id.inviteTranslationSwitch)
        val createButton = dialogView.findViewById<View>(R.id.inviteCreateButton)
        val progress = dialogView.findViewById<View>(R.id.inviteProgress)
        val resultSection = dialogView.findViewById<View>(R.id.inviteResultSection)
        val linkText = dialogView.findViewById<TextView>(R.id.inviteLinkText)
        val guestNameInput = dialogView.findViewById<EditText>(R.id.inviteGuestNameInput)
        val emailInput = dialogView.findViewById<EditText>(R.id.inviteEmailInput)
        val messageInput = dialogView.findViewById<EditText>(R.id.inviteMessageInput)
        val emailStatus = dialogView.findViewById<TextView>(R.id.inviteEmailStatusText)
        val historyList = dialogView.findViewById<LinearLayout>(R.id.inviteHistoryList)
        val historyEmpty = dialogView.findViewById<TextView>(R.id.inviteHistoryEmptyText)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        // Transparent window background behind the dialog's own layout.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Closing dismisses the dialog and then asks MainActivity to show the users screen; the
        // cast assumes the fragment is hosted by MainActivity.
        dialogView.findViewById<View>(R.id.inviteExternalUserCloseButton).setOnClickListener {
            UiClick.play(requireContext())
            dialog.dismiss()
            (requireActivity() as MainActivity).showUsersScreen()
        }

        // Both stay null until a create succeeds; the share, copy and email buttons check for null
        // and refuse to act before that.
        var currentInvitationId: String? = null
        var currentInviteLink: String? = null
        // Sequence number of the latest history load.
        var historyLoadSeq = 0

        // Preset invite lifetimes shown in the spinner, in seconds.
        val durationLabels = listOf("6 hours", "12 hours", "24 hours", "3 days", "5 days")
        // Parallel to durationLabels by index, for example "3 days" at index 3 gives 3 * 24 * 3600
        // = 259200 seconds.
        val durationSeconds = listOf(6 * 3600, 12 * 3600, 24 * 3600, 3 * 24 * 3600, 5 * 24 * 3600)
        durationSpinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item, durationLabels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // The label only reflects the switch; the "chat" or "call" value sent is read from
        // isChecked at create time.
        channelSwitch.setOnCheckedChangeListener { _, checked ->
            channelLabel.text = if (checked) "Chat" else "Call"
        }

        // Text shared together with the invite link.
        fun shareText(link: String): String = "Join me on Connector: $link"

        /** Load the user's external invitation codes. */
        fun loadInvitationHistory() {
            // Each call takes a new number, for example: load #1 starts, a remove starts load #2,
            // and #1 then finishes, sees 1 != 2 and exits without drawing.
            val seq = ++historyLoadSeq
            Log.d("AccountSettingsFragment", "[inviteHistory] request #$seq start")
            lifecycleScope.launch {
                try {
                    val resp = api.listInvitations()
                    val list = resp.body()?.invitations.orEmpty()
                    // A newer load was started while this one ran; only the latest paints.
                    if (seq != historyLoadSeq) {
                        Log.d("AccountSettingsFragment", "[inviteHistory] request #$seq no-op (debounced, superseded by #$historyLoadSeq)")
                        return@launch
                    }
                    // Checked after the sequence test, so a stale load exits even if the fragment
                    // is still attached.
                    if (!isAdded) return@launch
                    // A failed response shows the empty text but leaves any rows from an earlier
                    // load in place.
                    if (!resp.isSuccessful) {
                        historyEmpty.visibility = View.VISIBLE
                        return@launch
                    }
                    Log.d("AccountSettingsFragment", "[inviteHistory] request #$seq done: ${list.size} invitations")
                    historyEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    // Clears old rows before adding new ones, so reloading never duplicates
                    // entries.
                    historyList.removeAllViews()
                    // Uses the device locale for month names and AM/PM; createdAtMillis is epoch
                    // milliseconds wrapped in a Date.
                    val df = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())
                    val inflater = LayoutInflater.from(requireContext())
                    // Cap each code chip's width so a long code can't overflow the row.
                    val codeMaxPx = (200 * resources.displayMetrics.density).toInt()
                    list.forEach { inv ->
                        val row = inflater.inflate(R.layout.item_invitation_history, historyList, false)
                        row.findViewById<TextView>(R.id.histCode).apply {
                            // A missing code shows a dash instead of an empty chip.
                            text = inv.code ?: "—"
                            maxWidth = codeMaxPx
                        }
                        row.findViewById<TextView>(R.id.histWhen).text =
                            df.format(java.util.Date(inv.createdAtMillis))
                        val status = row.findViewById<TextView>(R.id.histStatus)
                        // Expired is checked first, so an invitation that is both expired and
                        // inactive shows as "Expired", not "Removed".
                        when {
                            inv.isExpired -> { status.text = "Expired"; status.setTextColor(android.graphics.Color.RED) }
                            !inv.isActive -> { status.text = "Removed"; status.setTextColor(android.graphics.Color.GRAY) }
                            else -> { status.text = "Active"; status.setTextColor(android.graphics.Color.parseColor("#BDAFFF")) }
                        }
                        row.findViewById<Button>(R.id.histRemove).apply {
                            // Already-removed codes can't be removed again.
                            isEnabled = inv.isActive
                            alpha = if (inv.isActive) 1f else 0.4f
                            // Each click launches its own request and on success reloads the whole
                            // list, which moves this code's status to Removed and disables its
                            // button.
                            setOnClickListener {
                                lifecycleScope.launch {
                                    try {
                                        api.removeInvitation(inv.id!!)
                                        if (isAdded) {
                                            Toast.makeText(requireContext(), "Code removed", Toast.LENGTH_SHORT).show()
                                            loadInvitationHistory()
                                        }
                                    } catch (e: Exception) {
                                        if (isAdded) Toast.makeText(requireContext(), e.message ?: "Could not remove code", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                        historyList.addView(row)
                    }
                } catch (e: Exception) {
                    Log.e("AccountSettingsFragment", "[inviteHistory] request #$seq FAILED: ${e.message}", e)
                    // A failure is shown only if this is still the latest load, so an old failure
                    // never hides rows drawn by a newer success.
                    if (isAdded && seq == historyLoadSeq) {
                        historyEmpty.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Checks the guest name, then hides the create button and shows progress while the request
        // runs; every exit path shows the create button again, and the finally block hides the
        // progress.
        fun createInvitation() {
            // The guest's name is required before a link is created.
            val guestName = guestNameInput.text?.toString()?.trim().orEmpty()
            if (guestName.isEmpty()) {
                guestNameInput.error = "Enter the guest's name"
                guestNameInput.requestFocus()
                Toast.makeText(requireContext(), "Enter the name of the person you are inviting", Toast.LENGTH_SHORT).show()
                return
            }
            createButton.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // coerceIn keeps the index inside the list; a spinner with no selection reports -1,
            // which becomes 0 and sends 21600 seconds.
            val seconds = durationSeconds[durationSpinner.selectedItemPosition.coerceIn(0, durationSeconds.lastIndex)]
            // Each link is created with uses = 1, so one link serves one guest.
            val sessionKind = if (channelSwitch.isChecked) "chat" else "call"
            val translationEnabled = translationSwitch.isChecked
            lifecycleScope.launch {
                try {
                    val resp = api.createInvitation(
                        CreateInvitationRequest(
                            durationSeconds = seconds,
                            uses = 1,
                            sessionKind = sessionKind,
                            translationEnabled = translationEnabled,
                            guestName = guestName,
                            codeConfirm = null
                        )
                    )
                    // Checked before reading the body, so views are not touched after the fragment
                    // detaches.
                    if (!isAdded) return@launch
                    val body = resp.body()
                    if (!resp.isSuccessful || body == null) {
                        Toast.makeText(requireContext(), "Could not create the invite link", Toast.LENGTH_SHORT).show()
                        createButton.visibility = View.VISIBLE
                        return@launch
                    }
                    // Overwrites the previous link, so share and email always use the newest one
                    // created in this dialog.
                    currentInvitationId = body.id
                    currentInviteLink = body.toServerGeneratedLink()
                    linkText.text = currentInviteLink
                    resultSection.visibility = View.VISIBLE
                    createButton.visibility = View.VISIBLE
                    // Reloads history so the new code shows up without reopening the dialog.
                    loadInvitationHistory()
                } catch (e: Exception) {
                    if (isAdded) {
                        Toast.makeText(requireContext(), e.message ?: "Could not create invite link", Toast.LENGTH_LONG).show()
                        createButton.visibility = View.VISIBLE
                    }
                } finally {
                    // Runs on success, early return and failure alike, so the spinner never stays
                    // visible after the request ends.
                    if (isAdded) {
                        progress.visibility = View.GONE
                    }
                }
            }
        }

        createButton.setOnClickListener { createInvitation() }

        // WhatsApp and Telegram both ask for a recipient and pass a builder that turns the typed
        // input into a link with the encoded share text.
        dialogView.findViewById<View>(R.id.inviteWhatsappButton).setOnClickListener {
            val link = currentInviteLink ?: run {
                Toast.makeText(requireContext(), "Create a link first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Keeps digits only, so "+1 (555) 010-0199" becomes "15550100199" in the wa.me path.
            promptAndOpenDeepLink("Send via WhatsApp", "Recipient's WhatsApp number (with country code)", InputType.TYPE_CLASS_PHONE) { input ->
                val digits = input.filter { it.isDigit() }
                "https://wa.me/$digits?text=${Uri.encode(shareText(link))}"
            }
        }

        dialogView.findViewById<View>(R.id.inviteTelegramButton).setOnClickListener {
            val link = currentInviteLink ?: run {
                Toast.makeText(requireContext(), "Create a link first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A leading "@" is removed, so "@name" and "name" build the same t.me link.
            promptAndOpenDeepLink("Send via Telegram", "Recipient's Telegram username", InputType.TYPE_CLASS_TEXT) { input ->
                "https://t.me/${input.removePrefix("@")}?text=${Uri.encode(shareText(link))}"
            }
        }

        dialogView.findViewById<View>(R.id.inviteLinkCopyButton).setOnClickListener {
            // Does nothing before a link exists, with no toast, unlike the share buttons.
            currentInviteLink?.let { copyInviteLink(it) }
        }

        // Checks the link and email before any network call; the server answer is then handled by
        // HTTP status.
        dialogView.findViewById<View>(R.id.inviteSendEmailButton).setOnClickListener {
            val link = currentInviteLink
            val invitationId = currentInvitationId
            val email = emailInput.text?.toString()?.trim().orEmpty()
            // Both values are set together on create, and both are needed because the email is
            // sent against the invitation id.
            if (link == null || invitationId == null) {
                Toast.makeText(requireContext(), "Create a link first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Uses the platform's email pattern; an empty field fails here too.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(requireContext(), "Enter a valid email", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val guestName =  null
            // A blank message becomes null, so an empty string is never sent.
            val dialogMessage = messageInput.text?.toString()?.trim().orEmpty().ifEmpty { null }
            // Hides an earlier status so a new send never shows an old confirmation.
            emailStatus.visibility = View.GONE
            lifecycleScope.launch {
                try {
                    val resp = api.sendInvitationEmail(
                        invitationId,
                        SendInvitationEmailRequest(
                            recipientEmail = email,
                            recipientName = guestName,
                            message = dialogMessage
                        )
                    )
                    if (!isAdded) return@launch
                    when (resp.code()) {
                        // HTTP 202 means the request was accepted. The form is cleared and history
                        // reloaded, while the status text says the recipient still has to confirm.
                        202 -> {
                            emailStatus.text = "Waiting for confirmation from ${email}. Ask them to open or reply to the email before the invite expires."
                            emailStatus.visibility = View.VISIBLE
                            emailInput.text?.clear()
                            messageInput.text?.clear()
                            loadInvitationHistory()
                        }
                        // HTTP 429 means too many requests; this is shown as a duplicate send to
                        // the same address.
                        429 -> Toast.makeText(
                            requireContext(),
                            "An invite has already been sent to this email. Please wait before sending again.",
                            Toast.LENGTH_LONG
                        ).show()
                        else -> {
                            // The server's error text is shown as is when present, otherwise a
                            // generic message.
                            val text = resp.errorBody()?.string().orEmpty()
                            Toast.makeText(
                                requireContext(),
                                if (text.isNotBlank()) text else "Failed to send email",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Failed to send email: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // Load the current code list as soon as the dialog opens.
        loadInvitationHistory()
        // The first history load was already launched, but its result is drawn on the main thread
        // after show() returns.
        dialog.show()
        // Cap the dialog width to the app column.
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * The argument key is what newInstance writes into the fragment's arguments bundle.
     */
    companion object {
        private const val ARG_OPEN_INVITE_DIALOG = "arg_open_invite_dialog"

        /**
         * Arguments go in a Bundle rather than a constructor so they survive the fragment being
         * recreated; the default false means the dialog is not requested.
         */
        fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment {
            return AccountSettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_OPEN_INVITE_DIALOG, openInviteDialog)
                }
            }
        }
    }
}
