/*
 * Shows a dialog that lists contact groups from the in-memory snapshot in ContactGroupsRepository,
 * one row per group with its name, a preset label and a cover image that loads in the background.
 * Tapping a row opens ContactGroupEditorDialog for that group, and the add button opens it with
 * null for a new group. Both pass renderRows as the callback, so the list is rebuilt from the
 * snapshot after an edit. If the snapshot is empty when the dialog opens, the cached groups load
 * first, then a server refresh runs, and the rows are redrawn after both.
 */
package com.dravelix.app.ui.groups

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleCoroutineScope

import com.dravelix.app.R
import com.dravelix.app.data.ContactGroupsRepository
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.ApiService
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.ui.common.ImageCache

import kotlinx.coroutines.launch

object ContactGroupsManageDialog {

    fun show(
        context: Context,
        lifecycleScope: LifecycleCoroutineScope,
        api: ApiService,
        sessionManager: SessionManager,
        pickCoverImage: ((Uri) -> Unit) -> Unit,
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_contact_groups_manage, null)
        val list = view.findViewById<LinearLayout>(R.id.manageGroupsList)
        val addBtn = view.findViewById<Button>(R.id.manageGroupsAddButton)

        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .create()
        // Clears the default window background so that only the inflated layout's own background
        // shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.manageGroupsCloseButton).setOnClickListener { dialog.dismiss() }

        val userId = sessionManager.currentUserId

        // Removes every row before adding new ones, so calling this again (as the editor callbacks
        // do) never duplicates rows.
        fun renderRows() {
            list.removeAllViews()
            for (group in ContactGroupsRepository.groupsSnapshot()) {
                val row = LayoutInflater.from(context).inflate(
                    R.layout.item_contact_group_manage_row,
                    list,
                    false,
                )
                row.findViewById<TextView>(R.id.manageRowName).text = group.name
                row.findViewById<View>(R.id.manageRowPresetLabel).visibility =
                    if (group.isPreset) View.VISIBLE else View.GONE
                val cover = row.findViewById<ImageView>(R.id.manageRowCover)
                // Each cover loads in its own coroutine. A group without a coverUrl, or whose load
                // returns null, keeps the layout's default image.
                group.coverUrl?.let { url ->
                    lifecycleScope.launch {
                        ImageCache.load(context, url, false, 200)
                            ?.let { cover.setImageBitmap(it) }
                    }
                }
                row.setOnClickListener {
                    ContactGroupEditorDialog.show(
                        context,
                        lifecycleScope,
                        api,
                        sessionManager,
                        group,
                        pickCoverImage,
                        { renderRows() },
                    )
                }
                list.addView(row)
            }
        }

        // Both loads run in order inside one coroutine, so renderRows sees the snapshot only after
        // the cache load and the server refresh have finished.
        fun refresh() {
            lifecycleScope.launch {
                ContactGroupsRepository.loadFromCache(context, userId)
                ContactGroupsRepository.refresh(context, api, userId)
                renderRows()
            }
        }

        // Draws whatever the snapshot holds right away, even before any load has run.
        renderRows()
        // Nothing in memory yet: load the cached groups, then refresh from the server.
        if (ContactGroupsRepository.groupsSnapshot().isEmpty()) {
            refresh()
        }

        addBtn.setOnClickListener {
            ContactGroupEditorDialog.show(
                context,
                lifecycleScope,
                api,
                sessionManager,
                null,
                pickCoverImage,
                { renderRows() },
            )
        }

        dialog.show()
        dialog.capWidthToAppColumn(context)
    }
}
