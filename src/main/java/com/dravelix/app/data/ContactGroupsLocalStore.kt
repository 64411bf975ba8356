/*
 * Keeps each user's contact groups, the group IDs each contact belongs to and the selected group
 * as one Gson JSON file per user in the app's private files directory. load reads the whole state,
 * save overwrites it all, saveSelectedGroupId reads, changes only the selection and rewrites it,
 * and clear deletes the file. Each method returns early for a null or blank user ID, runs its file
 * work on the IO dispatcher and swallows read and write errors through runCatching.
 */
package com.dravelix.app.data

import android.content.Context
import com.dravelix.app.network.ContactGroup
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ContactGroupsLocalStore {
    /**
     * Default selected group, used whenever no stored selection exists.
     */
    const val ALL_GROUP_ID = "__all__"

    private val gson = Gson()
    /**
     * The TypeToken keeps CachedState's full type so Gson can fill its generic list and map
     * fields.
     */
    private val stateType = object : TypeToken<CachedState>() {}.type

    suspend fun load(
        context: Context,
        userId: String?
    ): Triple<List<ContactGroup>, Map<String, List<String>>, String> {
        // With no user there is no file to read, so the empty default state is returned without
        // touching disk.
        if (userId.isNullOrBlank()) return Triple(emptyList(), emptyMap(), ALL_GROUP_ID)
        return withContext(Dispatchers.IO) {
            // A missing file gives null and a parse or read error is turned into null by
            // getOrNull; both cases fall back to a default CachedState.
            val state = runCatching {
                val file = file(context, userId)
                if (!file.exists()) return@runCatching null
                gson.fromJson<CachedState>(file.readText(), stateType)
            }.getOrNull() ?: CachedState()
            Triple(state.groups, state.membershipByContactId, state.selectedGroupId)
        }
    }

    suspend fun save(
        context: Context,
        userId: String?,
        groups: List<ContactGroup>,
        membershipByContactId: Map<String, List<String>>,
        selectedGroupId: String
    ) {
        if (userId.isNullOrBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                file(context, userId).writeText(
                    gson.toJson(
                        CachedState(
                            groups = groups,
                            membershipByContactId = membershipByContactId,
                            selectedGroupId = selectedGroupId
                        )
                    )
                )
            }
        }
    }

    suspend fun saveSelectedGroupId(context: Context, userId: String?, selectedGroupId: String) {
        if (userId.isNullOrBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                val f = file(context, userId)
                val prev =
                    if (f.exists()) gson.fromJson<CachedState>(
                        f.readText(),
                        stateType
                    ) else CachedState()
                // Gson can return null here, for example for empty file text, so the default state
                // is used before copying.
                f.writeText(gson.toJson((prev ?: CachedState()).copy(selectedGroupId = selectedGroupId)))
            }
        }
    }

    suspend fun clear(context: Context, userId: String?) {
        if (userId.isNullOrBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                val f = file(context, userId)
                if (f.exists()) f.delete()
            }
        }
    }

    /**
     * The user ID is placed directly in the file name, so each user gets a separate cache file.
     */
    private fun file(context: Context, userId: String): File =
        File(context.applicationContext.filesDir, "contact_groups_cache_$userId.json")

    private data class CachedState(
        val groups: List<ContactGroup> = emptyList(),
        val membershipByContactId: Map<String, List<String>> = emptyMap(),
        val selectedGroupId: String = ALL_GROUP_ID
    )
}
