/*
 * Shows a one-to-one chat with the peer in peerId: loadMessages fetches the newest page, merges it
 * into loadedMessages, renders it, saves it in the background and removes stored rows for messages
 * that dropped out of the list. Images open in a full-screen dialog that loads them from
 * ChatImageCache. From there they can be saved to Pictures/Connector. On Android 10 and later the
 * save goes through MediaStore. On older versions it writes a file directly, and if the storage
 * permission is missing it first parks the bitmap in pendingSaveBitmap for the permission
 * callback.
 */
package com.dravelix.app.ui.chat

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.ui.common.ChatImageCache
import com.dravelix.app.ui.common.ImageOrientationUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : Fragment() {

    /**
     * Must be set before loadMessages runs, because it is read both in the request and in the log
     * line.
     */
    lateinit var peerId: String

    /**
     * Messages currently shown; loadMessages compares the ids in it before and after each merge.
     */
    private val loadedMessages = mutableListOf<ChatMessage>()
    /**
     * Set only from the first successful page, because initialLoadDone blocks any later overwrite.
     */
    private var hasMoreOlder = false
    private var initialLoadDone = false
    /**
     * When null, loadMessages and persistMessages skip all storage work.
     */
    private var currentUserId: String? = null

    // Bitmap waiting for the storage permission result on pre-Android 10 devices.
    private var pendingSaveBitmap: Bitmap? = null

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created. The
     * callback clears pendingSaveBitmap before acting, so a denied request drops the bitmap
     * instead of keeping it for a later save.
     */
    private val storagePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val bitmap = pendingSaveBitmap
            pendingSaveBitmap = null
            if (granted && bitmap != null) {
                writeImageToLegacyGallery(bitmap)
            }
        }

    /** Decode a content URI into a bitmap sampled to roughly [targetWidthPx] x [targetHeightPx]. */
    fun decodeSampledBitmap(uri: Uri, targetWidthPx: Int, targetHeightPx: Int): Bitmap? {
        val resolver = requireContext().contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills bounds.outWidth and outHeight; no pixels are decoded. If the stream
        // cannot be opened or decoded, the sizes are -1, halving gives 0, and the loop below keeps
        // inSampleSize at 1 for positive targets.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var inSampleSize = 1
        val halfWidth = bounds.outWidth / 2
        val halfHeight = bounds.outHeight / 2
        // The sample size doubles while half the image still covers the target. For a 4000x3000
        // image and a 1000x750 target, the halves are 2000x1500. Sizes 1 and 2 pass the check, but
        // at 4 the halves shrink to 500x375, which fails, so 4 is used and the result is about
        // 1000x750.
        while (halfWidth / inSampleSize >= targetWidthPx && halfHeight / inSampleSize >= targetHeightPx) {
            inSampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return null
        // The sampled bitmap is passed to rotateIfNeeded together with the degrees that
        // exifRotationDegrees reads for the same URI.
        return ImageOrientationUtils.rotateIfNeeded(decoded, ImageOrientationUtils.exifRotationDegrees(requireContext(), uri))
    }

    /**
     * Full-screen image viewer with download. Loads the bitmap on demand from [imageUrl].
     * [extraInfo] is shown as a caption below the image.
     */
    private fun showImageViewer(imageUrl: String, extraInfo: String = "") {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_image_viewer, null)
        val imageView: ImageView = dialogView.findViewById(R.id.imageViewerImage)
        val progressBar: View = dialogView.findViewById(R.id.imageViewerProgress)
        val closeButton: View = dialogView.findViewById(R.id.imageViewerCloseButton)
        val downloadButton: View = dialogView.findViewById(R.id.imageViewerDownloadButton)
        dialogView.findViewById<TextView>(R.id.imageViewerInfo).text = extraInfo

        // The dialog is shown before the image arrives. The progress view stays visible until the
        // coroutine below finishes.
        val dialog = Dialog(requireContext(), R.style.FullScreenDialogStyle)
        dialog.setContentView(dialogView)
        closeButton.setOnClickListener { dialog.dismiss() }

        var loadedBitmap: Bitmap? = null
        // Reads the local loadedBitmap at click time, so a tap before loading finishes only shows
        // a toast.
        downloadButton.setOnClickListener {
            val bitmap = loadedBitmap
            if (bitmap == null) {
                Toast.makeText(requireContext(), "Still loading, try again in a moment", Toast.LENGTH_SHORT).show()
            } else {
                saveImageToGallery(bitmap)
            }
        }

        dialog.show()

        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = ChatImageCache.load(requireContext(), imageUrl)
            // The progress view is hidden whether or not the load succeeded.
            progressBar.visibility = View.GONE
            if (bitmap != null) {
                loadedBitmap = bitmap
                imageView.setImageBitmap(bitmap)
            } else if (isAdded) {
                Toast.makeText(requireContext(), "Could not load image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Writes the bitmap into the device gallery (Pictures/Connector). */
    private fun saveImageToGallery(bitmap: Bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val fileName = "connector_${System.currentTimeMillis()}.jpg"
                val resolver = requireContext().contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Connector")
                    // IS_PENDING set to 1 keeps the entry hidden from other apps until the JPEG is
                    // fully written.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Could not create gallery entry")
                resolver.openOutputStream(uri)?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
                } ?: throw IllegalStateException("Could not open output stream")
                // The values are cleared so that the update below changes only IS_PENDING and does
                // not resend the name or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                Toast.makeText(requireContext(), "Photo saved", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Both failures thrown above, and any resolver error, end up here as a toast with
                // the exception message.
                Toast.makeText(requireContext(), "Could not save photo: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                writeImageToLegacyGallery(bitmap)
            } else {
                // Kept until storagePermissionLauncher reports the result; a newer request
                // replaces any bitmap still waiting.
                pendingSaveBitmap = bitmap
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /** Legacy (pre-Android 10) gallery save via the public Pictures directory. */
    @Suppress("DEPRECATION")
    private fun writeImageToLegacyGallery(bitmap: Bitmap) {
        try {
            val fileName = "connector_${System.currentTimeMillis()}.jpg"
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val targetDir = java.io.File(picturesDir, "Connector")
            // The result of mkdirs is ignored; a directory that already exists is fine.
            targetDir.mkdirs()
            val targetFile = java.io.File(targetDir, fileName)
            java.io.FileOutputStream(targetFile).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            }
            // Asks the media scanner to index the new file so it appears in the gallery; no
            // completion callback is used.
            MediaScannerConnection.scanFile(
                requireContext(),
                arrayOf(targetFile.absolutePath),
                arrayOf("image/jpeg"),
                null
            )
            Toast.makeText(requireContext(), "Photo saved", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Could not save photo: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun loadMessages() {
        lifecycleScope.launch {
            try {
                val response = api.getMessages(peerId, INITIAL_PAGE_SIZE)
                // Returns quietly on an HTTP error, or if the fragment detached while the request
                // was running.
                if (!response.isSuccessful || !isAdded) return@launch
                val page = response.body() ?: return@launch
                // The log lists only the current user's own "message" items, each as the first
                // eight id characters with its delivered and read flags.
                Log.d("ChatFragment", "[checkmarks] loadMessages() fetched ${page.items.size} items for peerId=$peerId: ${page.items.filter { it.type == "message" && it.senderId == currentUserId }.joinToString { "${it.id.take(8)}:delivered=${it.isDelivered},read=${it.isRead}" }}")

                val previousHasMore = hasMoreOlder
                // Capture ids before the merge so we can purge stored rows for anything
                // the merge dropped.
                val idsBefore = loadedMessages.map { it.id }.toSet()
                val appended = mergeRecentPage(page.items)
                if (!initialLoadDone) {
                    // hasMore only ever describes "more history below what's loaded" - capture it
                    // once, on the very first fetch, and never overwrite it from later fetches.
                    hasMoreOlder = page.hasMore
                    initialLoadDone = true
                }
                // Re-renders only when the merge added something or the first fetch changed
                // hasMoreOlder, so an unchanged page causes no redraw.
                if (appended || hasMoreOlder != previousHasMore) renderMessages(true)
                // Persist the fetched page in the background
                if (appended) {
                    // The whole fetched page is persisted, not only the items that were newly
                    // appended.
                    persistMessages(page.items)
                }

                // Remove stored rows for messages that are no longer loaded
                val idsAfter = loadedMessages.map { it.id }.toSet()
                val removedIds = idsBefore - idsAfter
                val userId = currentUserId
                if (removedIds.isNotEmpty() && userId != null) {
                    withContext(Dispatchers.IO) {
                        // Storage errors are swallowed here so that markMessagesRead still runs.
                        runCatching {
                            MessageRepository.getInstance(requireContext()).updateMessageStates(userId, removedIds)
                        }
                    }
                }

                // Mark messages from this peer as read when viewing chat
                api.markMessagesRead(peerId)
            } catch (_: Exception) { }
        }
    }

    /**
     * Saves the given messages for the current user on the IO dispatcher.
     */
    private fun persistMessages(items: List<ChatMessage>) {
        // Capture the user id before launching so the background save uses a stable value.
        val userId = currentUserId ?: return
        // Nothing is launched for an empty list or when no user is known.
        if (items.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                saveMessagesInBackground(items, userId)
            }
        }
    }

    companion object {
        // Number of messages fetched per request.
        private const val INITIAL_PAGE_SIZE = 15
    }
}
