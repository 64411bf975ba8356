/*
 * Keeps a per-user JSON file of user profiles, limited to those whose access status is "mutual" or
 * "pendingIncoming". Save filters the list, then overwrites the file. Load reads it on the IO
 * dispatcher, deletes it if it is absent, unparsable or tagged with another owner, and trims it in
 * place when filtering drops entries. A null or blank user id makes every call do nothing, and
 * file errors are swallowed by runCatching.
 */
package com.dravelix.app.data

import android.content.Context
import com.dravelix.app.network.UserProfile
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UsersLocalStore {
    /**
     * The owner id is stored inside the file, so load can reject contents whose owner differs from
     * the requested id even when the file name matches.
     */
    private data class CachedUsers(
        val ownerId: String,
        val users: List<UserProfile>
    )

    private val gson = Gson()

    private fun file(context: Context, userId: String): File {
        return File(context.applicationContext.filesDir, "users_cache_${userId}.json")
    }

    private fun friendsOnly(users: List<UserProfile>): List<UserProfile> {
        // Example: statuses mutual, blocked and pendingIncoming keep two of the three profiles.
        return users.filter { it.accessStatus == "mutual" || it.accessStatus == "pendingIncoming" }
    }

    suspend fun load(context: Context, userId: String?): List<UserProfile> {
        if (userId.isNullOrBlank()) return emptyList()
        return withContext(Dispatchers.IO) {
            val f = file(context, userId)
            val cached = runCatching {
                if (!f.exists()) {
                    null
                } else {
                    gson.fromJson(f.readText(), CachedUsers::class.java)
                }
            }.getOrNull()

            // A missing, unreadable or foreign-owned cache is discarded.
            if (cached == null || cached.ownerId != userId) {
                runCatching { if (f.exists()) f.delete() }
                emptyList()
            } else {
                val filtered = friendsOnly(cached.users)
                // The file is rewritten only when entries were dropped, so a file that save
                // already filtered is left alone.
                if (filtered.size != cached.users.size) {
                    runCatching { f.writeText(gson.toJson(CachedUsers(ownerId = userId, users = filtered))) }
                }
                filtered
            }
        }
    }

    suspend fun save(context: Context, userId: String?, users: List<UserProfile>) {
        if (userId.isNullOrBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                val f = file(context, userId)
                val cached = CachedUsers(ownerId = userId, users = friendsOnly(users))
                f.writeText(gson.toJson(cached))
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
}
