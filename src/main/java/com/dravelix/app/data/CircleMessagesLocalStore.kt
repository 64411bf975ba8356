/*
 * Caches a circle's message list as one JSON file per owner and circle in app storage, doing file
 * work on the IO dispatcher. save replaces the whole file, and load returns the list only when the
 * ids stored in the file match the request. Null or blank ids make both calls do nothing, and load
 * then returns an empty list.
 */
package com.dravelix.app.data

import android.content.Context
import com.dravelix.app.network.CircleMessage
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simple local JSON cache for circle messages keyed by ownerId + circleId.
 */
object CircleMessagesLocalStore {

    /**
     * The ids are stored inside the file so load can confirm that the file belongs to the
     * requested pair.
     */
    private data class CachedMessages(
        val ownerId: String,
        val circleId: String,
        val messages: List<CircleMessage>
    )

    private val gson = Gson()

    private fun file(context: Context, ownerId: String, circleId: String): File {
        /**
         * Ids are joined with underscores, so owner "a_b" with circle "c" and owner "a" with
         * circle "b_c" map to the same file.
         */
        return File(context.applicationContext.filesDir, "circle_messages_cache_${ownerId}_${circleId}.json")
    }

    suspend fun load(
        context: Context,
        ownerId: String?,
        circleId: String
    ): List<CircleMessage> {
        val oid = ownerId
        if (oid.isNullOrBlank() || circleId.isBlank()) return emptyList()

        return withContext(Dispatchers.IO) {
            val f = file(context, oid, circleId)
            // A missing file, unreadable text or malformed JSON all yield null here.
            val parsed = runCatching {
                if (!f.exists()) return@runCatching null
                gson.fromJson(f.readText(), CachedMessages::class.java)
            }.getOrNull()

            // If the file is from a different owner/circle, treat as unusable.
            if (parsed == null || parsed.ownerId != oid || parsed.circleId != circleId) {
                runCatching { if (f.exists()) f.delete() }
                return@withContext emptyList()
            }

            parsed.messages
        }
    }

    suspend fun save(
        context: Context,
        ownerId: String?,
        circleId: String,
        messages: List<CircleMessage>
    ) {
        val oid = ownerId
        if (oid.isNullOrBlank() || circleId.isBlank()) return

        withContext(Dispatchers.IO) {
            // Write failures are swallowed, so the caller gets no error signal.
            runCatching {
                val f = file(context, oid, circleId)
                val cache = CachedMessages(ownerId = oid, circleId = circleId, messages = messages)
                f.writeText(gson.toJson(cache))
            }
        }
    }
}
