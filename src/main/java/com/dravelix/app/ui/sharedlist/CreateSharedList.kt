/*
 * Creates a shared list from the chat context, form fields and optional deadline, then either
 * closes the dialog and opens the new list's detail, or shows an error toast.
 */
package com.dravelix.app.ui.sharedlist

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.dravelix.app.network.CreateSharedListRequest

import kotlin.jvm.internal.Ref

internal suspend fun SharedListFlow.createSharedList(
    dialog: AlertDialog,
    title: String,
    description: String,
    deadlineIso: Ref.ObjectRef<String?>,
) {
    // A thrown call becomes null, so a network error ends in the same error toast as a failed or
    // empty response.
    val response = runCatching {
        api.createSharedList(
            CreateSharedListRequest(
                chatType = chatContext.chatType,
                peerId = chatContext.peerId,
                circleId = chatContext.circleId,
                title = title,
                description = description,
                deadlineAt = deadlineIso.element,
            ),
        )
    }.getOrNull()
    // The call suspends, so if the fragment detached meanwhile, nothing here touches the UI.
    if (!hostFragment.isAdded) return
    if (response != null && response.isSuccessful && response.body() != null) {
        dialog.dismiss()
        val id = response.body()!!.list.id
        Toast.makeText(context, "List created", Toast.LENGTH_SHORT).show()
        showListDetail(id)
    } else {
        Toast.makeText(context, "Could not create the list", Toast.LENGTH_SHORT).show()
    }
}
