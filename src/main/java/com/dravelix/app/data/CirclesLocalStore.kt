/*
 * Caches one user's circle list as JSON in app-private storage, one file per user id, with all
 * disk work moved to the IO dispatcher. save writes an owner-tagged wrapper, and load returns its
 * circles only when the stored owner matches the requested id; otherwise callers get an empty
 * list, never an error.
 */
package com.dravelix.app.data

import android.content.Context
import com.dravelix.app.network.Circle
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Best-effort local cache of a user's circle list. A cache file that cannot be
 * read or that belongs to another user is deleted on load.
 */
object CirclesLocalStore {
    private val gson = Gson()

    suspend fun load(context: Context, userId: String?): List<Circle> {
        if (userId.isNullOrBlank()) return emptyList()
        return withContext(Dispatchers.IO) {
            val file = file(context, userId)
            // A missing file or one that fails to read or parse gives null here, which then fails
            // the owner check below.
            val cached = runCatching {
                if (!file.exists()) null
                else gson.fromJson(file.readText(), CachedCircles::class.java)
            }.getOrNull()
            if (cached?.ownerId == userId) {
                cached.circles
            } else {
                runCatching { if (file.exists()) file.delete() }
                emptyList()
            }
        }
    }

    /**
     * Write failures are swallowed, so callers cannot tell whether the cache was updated.
     */
    suspend fun save(context: Context, userId: String?, circles: List<Circle>) {
        if (userId.isNullOrBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                file(context, userId).writeText(
                    gson.toJson(CachedCircles(ownerId = userId, circles = circles)),
                )
            }
        }
    }

    suspend fun clear(context: Context, userId: String?) {
        if (userId.isNullOrBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                file(context, userId).takeIf { it.exists() }?.delete()
            }
        }
    }

    /**
     * The id is used unchanged in the file name, so load, save and clear with the same id reach
     * the same file.
     */
    private fun file(context: Context, userId: String): File =
        File(context.applicationContext.filesDir, "circles_cache_$userId.json")

    private data class CachedCircles(
        val ownerId: String,
        val circles: List<Circle>,
    )
}
