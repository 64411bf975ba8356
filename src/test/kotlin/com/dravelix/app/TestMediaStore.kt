/*
 * Registers a content provider under the media authority that records what is inserted, for tests
 * to inspect. Each insert copies its values into entries and adds a fresh byte stream to written
 * at the same index. It returns a URI for the new entry and registers that stream with
 * Robolectric's content resolver under it, so writing to the URI fills the stream. Update, query,
 * delete and getType return fixed answers.
 */
package com.dravelix.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** The phone's media store, as the host provides it: each inserted entry's values, and the bytes written to it. */
class TestMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        entries += ContentValues(values)
        val bytes = ByteArrayOutputStream().also { written += it }
        // The count is read after the add, so the numbers are 1-based: the first insert returns
        // the given URI with /1 appended.
        return Uri.withAppendedPath(uri, entries.size.toString()).also { shadowOf(context!!.contentResolver).registerOutputStream(it, bytes) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 1
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        val entries = mutableListOf<ContentValues>()
        val written = mutableListOf<ByteArrayOutputStream>()

        /** Registers the store under the "media" authority. */
        fun install() {
            // The lists live in the companion and are shared by every instance, so they are
            // cleared before each new registration.
            entries.clear()
            written.clear()
            Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        }
    }
}
