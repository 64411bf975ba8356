/*
 * Opens a dialog where the user ticks which of their contact groups a given contact belongs to,
 * and saves that choice. show builds the dialog, fills it through bindGroupCheckboxes and wires
 * Save to saveGroupSelection. The two helpers share data only through the checkbox rows in
 * listContainer, each tagged with its group id. Saving applies the new membership locally first,
 * then syncs it with the server and restores the previous membership if the sync fails.
 */
package com.dravelix.app.ui.groups

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import com.dravelix.app.R
import com.dravelix.app.data.ContactGroupsRepository
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.ApiService
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch

internal object ContactGroupPickerDialog {

    fun show(
        context: Context,
        lifecycleScope: LifecycleCoroutineScope,
        api: ApiService,
        sessionManager: SessionManager,
        contactUserId: String,
        contactDisplayName: String,
    ) {
        val shell = LayoutInflater.from(context).inflate(R.layout.dialog_contact_group_picker, null)
        shell.findViewById<TextView>(R.id.groupPickerTitle).text = "Groups for $contactDisplayName"
        val listContainer = shell.findViewById<LinearLayout>(R.id.groupPickerList)
        val saveButton = shell.findViewById<Button>(R.id.groupPickerSaveButton)

        val dialog = AlertDialog.Builder(context).setView(shell).create()
        // Makes the dialog's window background transparent so the inflated layout's own background
        // shows instead.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        shell.findViewById<View>(R.id.groupPickerCloseButton).setOnClickListener {
            dialog.dismiss()
        }

        bindGroupCheckboxes(context, listContainer, lifecycleScope, api, sessionManager, contactUserId)

        saveButton.setOnClickListener {
            // The dialog is closed before saving, but its checkbox rows stay readable, and the
            // save runs in lifecycleScope rather than in the dialog.
            dialog.dismiss()
            saveGroupSelection(context, listContainer, lifecycleScope, api, sessionManager, contactUserId)
        }
        dialog.show()
        dialog.capWidthToAppColumn(context)
    }

    fun bindGroupCheckboxes(
        context: Context,
        listContainer: LinearLayout,
        lifecycleScope: LifecycleCoroutineScope,
        api: ApiService,
        sessionManager: SessionManager,
        contactUserId: String,
    ) {
        // The owner id is read once and reused by the deferred load below.
        val ownerUserId = sessionManager.getCurrentUserId()
        // Removes all views first, so calling it again after a refresh does not duplicate rows.
        fun renderRows() {
            listContainer.removeAllViews()
            val groups = ContactGroupsRepository.groupsSnapshot()
            if (groups.isEmpty()) {
                listContainer.addView(
                    TextView(context).apply {
                        text = "No groups yet - create one from Account Settings"
                        setTextColor(Color.parseColor("#777777"))
                        textSize = 13f
                    },
                )
                // With no groups, the hint text is the only child, so a later save collects an
                // empty group list.
                return
            }
            // A contact with no membership entry gets an empty set, which leaves every box
            // unchecked.
            val membership = ContactGroupsRepository.membershipSnapshot()[contactUserId].orEmpty().toSet()
            groups.forEach { group ->
                val row = LayoutInflater.from(context)
                    .inflate(R.layout.item_contact_group_checkbox_row, listContainer, false) as CheckBox
                row.text = group.name
                // saveGroupSelection reads the group id back from this tag.
                row.tag = group.id
                row.isChecked = membership.contains(group.id)
                listContainer.addView(row)
            }
        }

        renderRows()
        // Loads only when no groups are held yet; otherwise the rows come from the current
        // snapshot without a refresh.
        if (ContactGroupsRepository.groupsSnapshot().isEmpty()) {
            lifecycleScope.launch {
                ContactGroupsRepository.loadFromCache(context, ownerUserId)
                ContactGroupsRepository.refresh(context, api, ownerUserId)
                // Redraws the rows after the cache load and server refresh; if there are still no
                // groups, the hint is shown again.
                renderRows()
            }
        }
    }

    fun saveGroupSelection(
        context: Context,
        listContainer: LinearLayout,
        lifecycleScope: LifecycleCoroutineScope,
        api: ApiService,
        sessionManager: SessionManager,
        contactUserId: String,
    ) {
        val ownerUserId = sessionManager.getCurrentUserId()
        // For rows a, b and c with a and c checked, this gives ["a", "c"]; children that are not
        // CheckBoxes, such as the hint text, are skipped.
        val groupIds = (0 until listContainer.childCount).mapNotNull { index ->
            val row = listContainer.getChildAt(index) as? CheckBox ?: return@mapNotNull null
            if (row.isChecked) row.tag as String else null
        }
        lifecycleScope.launch {
            // Returns the membership that was in place before the change, which is kept for the
            // rollback below.
            val previous = ContactGroupsRepository.applyMembershipOptimistic(
                context, ownerUserId, contactUserId, groupIds,
            )
            val ok = ContactGroupsRepository.syncMembership(api, contactUserId, groupIds)
            if (!ok) {
                // Roll back the optimistic update when the server sync fails
                ContactGroupsRepository.applyMembershipOptimistic(
                    context, ownerUserId, contactUserId, previous,
                )
                // Only a failed sync shows a message; a successful one is silent.
                Toast.makeText(context, "Could not update groups - try again", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
