/*
 * Lets the user manage account settings: change the avatar by camera or gallery, show a flag for
 * the selected language, pick a ringtone preset and hear it once, and export location history as a
 * shared CSV. Network calls run in lifecycleScope coroutines, and the code checks isAdded after
 * suspensions before it touches the context. Selecting a ringtone stores the returned URL,
 * rerenders the presets, caches the file through RingtoneCache, then plays it in the single
 * MediaPlayer held in ringtonePreviewPlayer. The lateinit launchers must be registered before the
 * photo or camera flows run.
 */
package com.dravelix.app.ui.account

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.RingtonePreset
import com.dravelix.app.network.SelectRingtoneRequest
import com.dravelix.app.network.extractErrorMessage
import com.dravelix.app.push.RingtoneCache
import com.dravelix.app.ui.common.capWidthToAppColumn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountSettingsFragment : Fragment() {

    private lateinit var avatarImage: ImageView
    /**
     * Holds the FileProvider URI the camera writes into. It is set just before takePhotoLauncher
     * is launched.
     */
    private var pendingCameraPhotoUri: Uri? = null
    private lateinit var pickImageLauncher: ActivityResultLauncher<String>
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var languageFlag: ImageView
    /**
     * Spinner positions are offset by one: position 0 has no language, so position n maps to
     * languages[n-1].
     */
    private var languages: List<LanguageOption> = emptyList()
    /**
     * Holds at most one preview player at a time; it is null when nothing is playing or after
     * release.
     */
    private var ringtonePreviewPlayer: MediaPlayer? = null
    private lateinit var ringtoneStatusText: TextView
    private var ringtonePresets: List<RingtonePreset> = emptyList()
    /**
     * Null means the default ringtone, and a value starting with "/uploads/" counts as custom. Any
     * other value is matched against the presets.
     */
    private var currentRingtoneUrl: String? = null

    companion object {
        private const val ARG_OPEN_INVITE = "arg_open_invite_dialog"

        /**
         * Stores openInviteDialog in the arguments Bundle under ARG_OPEN_INVITE.
         */
        fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment {
            return AccountSettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_OPEN_INVITE, openInviteDialog)
                }
            }
        }
    }

    /**
     * Examples: null shows "Default" and "/uploads/a.mp3" shows "Custom". A URL equal to
     * ringtoneUrlForPreset of some preset shows that preset's name, and anything else shows
     * "Selected".
     */
    private fun updateRingtoneStatusLabel() {
        val url = currentRingtoneUrl
        val label = when {
            url == null -> "Default"
            url.startsWith("/uploads/") -> "Custom"
            else -> {
                // Match the current URL against each preset's URL.
                ringtonePresets.firstOrNull { ringtoneUrlForPreset(it.id) == url }?.name
                    ?: "Selected"
            }
        }
        ringtoneStatusText.text = label
    }

    private fun selectRingtonePreset(preset: RingtonePreset) {
        lifecycleScope.launch {
            try {
                val resp = getApi().selectRingtonePreset(SelectRingtoneRequest(preset.id))
                // The fragment may have detached while the request was suspended, and
                // requireContext would throw in that case.
                if (!isAdded) return@launch
                if (!resp.isSuccessful) {
                    Toast.makeText(requireContext(), "Couldn't select ringtone", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val body = resp.body()
                // If the body lacks ringtoneUrl, this falls back to the URL built from the preset
                // id, so the status label still resolves to the preset name.
                currentRingtoneUrl = body?.ringtoneUrl ?: ringtoneUrlForPreset(preset.id)
                renderRingtonePresets()
                // Download and cache the file before previewing it.
                val downloaded = RingtoneCache.ensureCached(requireContext(), currentRingtoneUrl)
                // This is a second attachment check, because the download also suspends.
                if (!isAdded) return@launch
                if (downloaded) {
                    playRingtonePreviewOnce()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Selected, but couldn't download it to preview",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // This catch covers request, caching and rendering failures; it only shows a toast
                // while the fragment is still attached.
                if (!isAdded) return@launch
                Toast.makeText(
                    requireContext(),
                    "Couldn't select ringtone: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /** Play the locally cached ringtone once. */
    private fun playRingtonePreviewOnce() {
        // Releases any earlier player first, so previews never overlap and the old player's
        // resources are freed.
        stopRingtonePreview()
        val file = RingtoneCache.getCachedFile(requireContext())
        // With no cached file, for example after a failed download, there is nothing to play.
        if (file == null) {
            Log.w("AccountSettingsFragment", "playRingtonePreviewOnce: no cached file to play")
            return
        }
        try {
            ringtonePreviewPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(file.absolutePath)
                setVolume(1f, 1f)
                isLooping = false
                // Releases the player as soon as its single play finishes.
                setOnCompletionListener { stopRingtonePreview() }
                setOnErrorListener { _, what, extra ->
                    Log.w("AccountSettingsFragment", "Ringtone preview playback error: what=$what extra=$extra")
                    stopRingtonePreview()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // prepare() blocks until the local file is ready, and start() must come after it.
                prepare()
                start()
            }
        } catch (e: Throwable) {
            Log.w("AccountSettingsFragment", "playRingtonePreviewOnce failed: ${e.message}")
            if (isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Couldn't play preview: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Can be called repeatedly; when there is no player, it only resets the field.
     */
    private fun stopRingtonePreview() {
        try {
            ringtonePreviewPlayer?.let {
                // stop() is called only while the player is playing, and release() follows in
                // either case.
                if (it.isPlaying) it.stop()
                it.release()
            }
        } catch (e: Throwable) {
            // Ignore
        }
        // The field is cleared outside the try, so it is null even when stop or release threw.
        ringtonePreviewPlayer = null
    }

    private fun loadAvatarImage(relativeUrl: String) {
        // Trimming the base URL's trailing slash avoids a double slash when relativeUrl starts
        // with "/", as in "/uploads/a.jpg".
        val fullUrl = RetrofitClient.baseUrl().trimEnd('/') + relativeUrl
        loadCircularImage(avatarImage, fullUrl)
    }

    /** Show the selected language's flag; position 0 has no language and hides it. */
    private fun updateLanguageFlag(spinnerPosition: Int) {
        // Example: position 2 reads languages[1]. Position 0, an out-of-range position or a blank
        // iconUrl all hide the flag.
        val iconUrl = if (spinnerPosition > 0) languages.getOrNull(spinnerPosition - 1)?.iconUrl else null
        if (iconUrl.isNullOrBlank()) {
            languageFlag.visibility = View.GONE
        } else {
            languageFlag.visibility = View.VISIBLE
            loadCircularImage(languageFlag, iconUrl)
        }
    }

    private fun loadCircularImage(imageView: ImageView, absoluteUrl: String) {
        // Runs in lifecycleScope, so the load is cancelled when the fragment's lifecycle ends.
        lifecycleScope.launch {
            loadCircularImageSuspend(imageView, absoluteUrl, requireContext())
        }
    }

    private fun showChangePhotoOptions() {
        // The click handler maps item indexes 0 to camera and 1 to gallery, so reordering this
        // array means changing the handler too.
        val options = arrayOf("Take photo", "Choose from gallery")
        AlertDialog.Builder(requireContext())
            .setTitle("Change photo")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> requestCameraPermissionAndLaunch()
                    1 -> pickImageLauncher.launch("image/*")
                }
            }
            .show()
            .capWidthToAppColumn(requireContext())
    }

    /**
     * Launches the camera immediately if permission is already granted; otherwise
     * cameraPermissionLauncher's result handler decides what follows.
     */
    private fun requestCameraPermissionAndLaunch() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Admins choose between their own history and every account's; other users always export their
     * own.
     */
    private fun exportLocationHistory() {
        val sessionManager = getSessionManager()
        if (sessionManager.isAdminUser()) {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Download location history")
                .setItems(arrayOf("My history", "Every account")) { _, which ->
                    runExport(if (which == 1) "all" else null)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            runExport(null)
        }
    }

    private fun runExport(scope: String?) {
        // This toast is shown synchronously, before the coroutine starts the request.
        Toast.makeText(requireContext(), "Preparing the file…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            try {
                val response = getApi().exportLocationHistory(scope)
                if (!response.isSuccessful) {
                    Toast.makeText(
                        requireContext(),
                        extractErrorMessage(response, "Export failed"),
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
                val body = response.body() ?: run {
                    Toast.makeText(requireContext(), "Export returned nothing", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // Example: at 14:05 the stamp ends in "_1405". Locale.US keeps the digits ASCII
                // whatever the device locale is.
                val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date())
                // The tag, "all" or "mine", and the stamp are passed to writeExportFile.
                val tag = if (scope == "all") "all" else "mine"
                // The file is written on the IO dispatcher so disk work stays off the main thread.
                val file = withContext(Dispatchers.IO) {
                    writeExportFile(this@AccountSettingsFragment, tag, stamp, body)
                }
                // Checked again after the IO switch, since the fragment may have detached
                // meanwhile.
                if (!isAdded) return@launch
                // The authority is packageName + ".fileprovider". getUriForFile throws
                // IllegalArgumentException for files outside the provider's configured paths, and
                // the catch below handles that.
                val uri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileprovider",
                    file
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, file.name)
                    // Lets the receiving app read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The chooser asks the user for a destination on every export.
                startActivity(Intent.createChooser(shareIntent, "Save location history"))
            } catch (e: Exception) {
                if (isAdded) {
                    Toast.makeText(
                        requireContext(),
                        "Export failed: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun launchCamera() {
        // mkdirs creates the images folder when it is missing; its false result when the folder
        // already exists is ignored.
        val imagesDir = java.io.File(requireContext().cacheDir, "images").also { it.mkdirs() }
        // The millisecond timestamp gives each capture its own file name.
        val file = java.io.File(imagesDir, "avatar_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            file
        )
        // Stored before launching, so the URI is still available when the camera result arrives.
        pendingCameraPhotoUri = uri
        takePhotoLauncher.launch(uri)
    }

}
