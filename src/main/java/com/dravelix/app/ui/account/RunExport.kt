/*
 * Saves an export response body as a CSV in the cache's exports folder, first deleting every file
 * already there, and returns the new file.
 */
package com.dravelix.app.ui.account

import java.io.File
import okhttp3.ResponseBody

internal suspend fun AccountSettingsFragment.writeExportFile(
    suffix: String,
    stamp: String,
    body: ResponseBody,
): File {
    val dir = File(requireContext().cacheDir, "exports").apply { mkdirs() }
    // Only the latest export is kept in the cache.
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, "connector-locations-$suffix-$stamp.csv")
    // Both streams are closed even if copying throws.
    body.byteStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } }
    return file
}
