/*
 * Models chip bar entries: a fixed "all" chip, one chip per ContactGroup and an add-new chip, each
 * giving a string id.
 */
package com.dravelix.app.ui.groups

import com.dravelix.app.network.ContactGroup

/** Chip bar item. */
sealed class GroupChipItem {
    object All : GroupChipItem()
    data class Group(val group: ContactGroup) : GroupChipItem()
    object AddNew : GroupChipItem()

    val id: String
        get() = when (this) {
            All -> "__all__"
            is Group -> group.id
            AddNew -> ADD_NEW_ID
        }

    companion object {
        const val ADD_NEW_ID = "__add__"
    }
}
