/*
 * Runs a modal dialog that creates a new contact group or edits an existing one, and sends changes
 * to the server only when Save, Delete or a move button is pressed. The local functions and click
 * listeners inside `show` share two variables. `stagedCoverUrl` is the cover that Save applies.
 * `candidateCoverUrl` is a generated or uploaded cover still waiting for Use or Discard.
 * `renderCover` redraws the preview from these two whenever either changes. In edit mode, `moveBy`
 * and `updateMoveButtonsEnabled` read the repository's current group order to reorder the group.
 */
package com.dravelix.app.ui.groups

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import com.dravelix.app.R
import com.dravelix.app.data.ContactGroupsRepository
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.ContactGroup
import com.dravelix.app.network.GenerateContactGroupCoverRequest
import com.dravelix.app.ui.common.ImageCache
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Create / edit a contact group entirely in-dialog, with an explicit Save.
 *
 * Cover preview runs through [com.dravelix.app.ui.common.ImageCache] with a
 * capped decode size (see [COVER_MAX_DECODE_PX]).
 */
object ContactGroupEditorDialog {

    /**
     * Passed as the last argument to `ImageCache.load` in `renderCover`, so it affects only how
     * the preview is decoded, not the bytes uploaded or the generated cover.
     */
    private const val COVER_MAX_DECODE_PX = 1200

    /**
     * A null `existingGroup` selects create mode. `pickCoverImage` receives a callback, and the
     * caller must invoke that callback with the chosen Uri. `onSaved` runs after a successful
     * save, a successful delete, or any reorder attempt.
     */
    fun show(
        context: Context,
        lifecycleScope: LifecycleCoroutineScope,
        api: ApiService,
        sessionManager: SessionManager,
        existingGroup: ContactGroup?,
        pickCoverImage: ((Uri) -> Unit) -> Unit,
        onSaved: () -> Unit,
    ) {
        // Later `existingGroup!!` uses rely on this flag being true.
        val isEdit = existingGroup != null
        // Read once when the dialog opens, and every later repository call in this dialog uses
        // this captured value.
        val currentUserId = sessionManager.currentUserId

        val content = LayoutInflater.from(context).inflate(R.layout.dialog_contact_group_editor, null)
        content.findViewById<TextView>(R.id.groupEditorTitle).text = if (isEdit) "Edit Group" else "New Group"

        val nameInput = content.findViewById<EditText>(R.id.groupEditorNameInput)
        nameInput.setText(existingGroup?.name ?: "")
        val coverPreview = content.findViewById<ImageView>(R.id.groupEditorCoverPreview)
        val coverProgress = content.findViewById<View>(R.id.groupEditorCoverProgress)
        val generateButton = content.findViewById<Button>(R.id.groupEditorGenerateButton)
        val chooseButton = content.findViewById<Button>(R.id.groupEditorChooseButton)
        val candidateRow = content.findViewById<View>(R.id.groupEditorCandidateRow)
        val useCandidateButton = content.findViewById<Button>(R.id.groupEditorUseCandidateButton)
        val discardCandidateButton = content.findViewById<Button>(R.id.groupEditorDiscardCandidateButton)
        val positionRow = content.findViewById<View>(R.id.groupEditorPositionRow)
        val moveUpButton = content.findViewById<Button>(R.id.groupEditorMoveUpButton)
        val moveDownButton = content.findViewById<Button>(R.id.groupEditorMoveDownButton)
        val saveButton = content.findViewById<Button>(R.id.groupEditorSaveButton)
        val deleteButton = content.findViewById<Button>(R.id.groupEditorDeleteButton)
        val closeButton = content.findViewById<View>(R.id.groupEditorCloseButton)

        // The cover that Save will apply (either the existing one, being edited,
        // or a generated/uploaded one accepted via "Use") vs. a candidate
        // currently showing in the preview but not yet accepted.
        var stagedCoverUrl: String? = existingGroup?.coverUrl
        var candidateCoverUrl: String? = null

        // A pending candidate takes precedence over the staged cover in the preview, and the
        // Use/Discard row is visible only while a candidate exists.
        fun renderCover() {
            candidateRow.visibility = if (candidateCoverUrl != null) View.VISIBLE else View.GONE
            val urlToShow = candidateCoverUrl ?: stagedCoverUrl
            if (urlToShow == null) {
                coverPreview.setImageResource(R.drawable.cover_default_all)
                return
            }
            lifecycleScope.launch {
                val bitmap = ImageCache.load(context, urlToShow, false, COVER_MAX_DECODE_PX)
                // Image loads can finish out of order. For example, if a candidate A is discarded
                // while A is still loading, the preview now wants the staged cover B, so A's late
                // result is dropped instead of overwriting B.
                if ((candidateCoverUrl ?: stagedCoverUrl) != urlToShow) return@launch
                if (bitmap != null) coverPreview.setImageBitmap(bitmap)
                else coverPreview.setImageResource(R.drawable.cover_default_all)
            }
        }

        // Draws the existing cover, or the default image, before the dialog is shown.
        renderCover()

        val dialog = AlertDialog.Builder(context)
            .setView(content)
            .create()
        // The transparent window background leaves only the inflated layout's own drawing visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        closeButton.setOnClickListener { dialog.dismiss() }

        // The trimmed name is sent in the generate request, so an empty name is rejected before
        // any network call.
        generateButton.setOnClickListener {
            val name = nameInput.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(context, "Enter a group name first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            coverProgress.visibility = View.VISIBLE
            lifecycleScope.launch {
                var generated: String? = null
                try {
                    val resp = api.generateContactGroupCover(GenerateContactGroupCoverRequest(name))
                    if (resp.isSuccessful) generated = resp.body()?.previewUrl
                } catch (_: Exception) {}
                coverProgress.visibility = View.GONE
                // A generated cover becomes only a candidate, and Save ignores it until the user
                // taps Use.
                if (generated != null) {
                    candidateCoverUrl = generated
                    renderCover()
                } else {
                    Toast.makeText(context, "AI cover unavailable right now - you can try again later", Toast.LENGTH_SHORT).show()
                }
            }
        }

        chooseButton.setOnClickListener {
            pickCoverImage { uri ->
                coverProgress.visibility = View.VISIBLE
                lifecycleScope.launch {
                    var uploaded: String? = null
                    try {
                        // The whole file is read into memory. A null stream is turned into an
                        // exception so it takes the same "Upload failed" path as a network error.
                        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            ?: throw IllegalStateException("Could not read file")
                        // The form field is always named "image" with the file name "cover.jpg",
                        // whatever the picked file's real format is.
                        val part = MultipartBody.Part.createFormData(
                            "image", "cover.jpg", bytes.toRequestBody("image/*".toMediaTypeOrNull())
                        )
                        val resp = api.uploadContactGroupCover(part)
                        if (resp.isSuccessful) uploaded = resp.body()?.url
                    } catch (_: Exception) {}
                    coverProgress.visibility = View.GONE
                    if (uploaded != null) {
                        candidateCoverUrl = uploaded
                        renderCover()
                    } else {
                        Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Promotes the candidate to the cover Save will apply and clears the candidate, which
        // hides the Use/Discard row.
        useCandidateButton.setOnClickListener {
            stagedCoverUrl = candidateCoverUrl
            candidateCoverUrl = null
            renderCover()
        }

        // Drops the candidate so the preview falls back to the staged cover, or to the default
        // image if there is none.
        discardCandidateButton.setOnClickListener {
            candidateCoverUrl = null
            renderCover()
        }

        if (isEdit) {
            positionRow.visibility = View.VISIBLE
            // `existingGroup` is non-null here because `isEdit` is true. The buttons start enabled
            // or disabled according to the group's index in the current snapshot.
            updateMoveButtonsEnabled(moveUpButton, moveDownButton, existingGroup!!)
            moveUpButton.setOnClickListener {
                moveBy(lifecycleScope, existingGroup, context, api, currentUserId, onSaved, moveUpButton, moveDownButton, -1)
            }
            moveDownButton.setOnClickListener {
                moveBy(lifecycleScope, existingGroup, context, api, currentUserId, onSaved, moveUpButton, moveDownButton, 1)
            }

            // Preset groups are not deletable, custom groups are.
            if (!existingGroup!!.isPreset) {
                deleteButton.visibility = View.VISIBLE
                deleteButton.setOnClickListener {
                    // Deletion runs only from the confirm dialog's positive button. On success the
                    // editor closes and `onSaved` runs, and on failure the editor stays open.
                    val confirm = AlertDialog.Builder(context)
                        .setTitle("Delete \"${existingGroup.name}\"?")
                        .setMessage("Contacts in this group are not removed as contacts - only this group's own membership list is deleted.")
                        .setPositiveButton("Delete") { _, _ ->
                            lifecycleScope.launch {
                                val result = ContactGroupsRepository.deleteGroup(context, api, currentUserId, existingGroup.id)
                                if (result.isSuccess) {
                                    dialog.dismiss()
                                    onSaved()
                                } else {
                                    Toast.makeText(context, "Could not delete group", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                    // The width cap is applied after `show()`, the same order used for the editor
                    // dialog below.
                    capWidthToAppColumn(confirm, context)
                }
            }
        }

        // Name and cover go to the server only here. Closing the dialog any other way discards a
        // new name and any staged cover.
        saveButton.setOnClickListener {
            val name = nameInput.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(context, "Enter a group name", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                val saved: Boolean = if (isEdit) {
                    // Edit sends the name and staged cover in one update. `stagedCoverUrl` may
                    // still be the original cover, or null if the group never had one.
                    val result = ContactGroupsRepository.updateGroup(context, api, currentUserId, existingGroup!!.id, name, stagedCoverUrl)
                    result.isSuccess
                } else {
                    val createResult = ContactGroupsRepository.createGroup(context, api, currentUserId, name)
                    val created = createResult.getOrNull()
                    // A cover from "generate"/"choose" is staged as a URL, not part
                    // of the create call - apply it with a second update once the
                    // group exists:
                    if (created != null && stagedCoverUrl != null) {
                        // The name argument is null in this call, so the only value supplied is
                        // the staged cover.
                        ContactGroupsRepository.updateGroup(context, api, currentUserId, created.id, null, stagedCoverUrl)
                    }
                    // Success is judged by the create call alone, so the dialog closes even when
                    // this follow-up cover update is not applied.
                    createResult.isSuccess
                }
                if (saved) {
                    dialog.dismiss()
                    onSaved()
                } else {
                    Toast.makeText(context, "Could not save group", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
        // Applied after `show()`, in the same order as for the delete confirmation.
        capWidthToAppColumn(dialog, context)
    }

    /**
     * Enables each button from the group's position in the snapshot. For example, with three
     * groups, index 0 disables only Up, index 2 disables only Down, and a group missing from the
     * snapshot (index -1) disables both.
     */
    private fun updateMoveButtonsEnabled(
        moveUpButton: Button,
        moveDownButton: Button,
        group: ContactGroup,
    ) {
        val groups = ContactGroupsRepository.groupsSnapshot()
        val idx = groups.indexOfFirst { it.id == group.id }
        moveUpButton.isEnabled = idx > 0
        moveDownButton.isEnabled = idx >= 0 && idx < groups.size - 1
    }

    private fun moveBy(
        lifecycleScope: LifecycleCoroutineScope,
        group: ContactGroup,
        context: Context,
        api: ApiService,
        currentUserId: String?,
        onSaved: () -> Unit,
        moveUpButton: Button,
        moveDownButton: Button,
        delta: Int,
    ) {
        // Builds the new order locally from the snapshot. For example, with order [a, b, c] and b
        // moved down (delta 1), idx is 1 and newIdx is 2. Removing b gives [a, c], and inserting
        // it at 2 gives [a, c, b].
        val groups = ContactGroupsRepository.groupsSnapshot()
        val idx = groups.indexOfFirst { it.id == group.id }
        if (idx < 0) return
        val newIdx = idx + delta
        // A move past either end does nothing, which matches the button that
        // `updateMoveButtonsEnabled` disables.
        if (newIdx < 0 || newIdx >= groups.size) return
        val newOrder = groups.map { it.id }.toMutableList()
        newOrder.add(newIdx, newOrder.removeAt(idx))
        // The reorder result is not checked. The buttons are re-evaluated from the snapshot after
        // the call, so their state follows whatever order the repository holds then, and `onSaved`
        // runs either way.
        lifecycleScope.launch {
            ContactGroupsRepository.reorderGroups(context, api, currentUserId, newOrder)
            updateMoveButtonsEnabled(moveUpButton, moveDownButton, group)
            onSaved()
        }
    }
}
