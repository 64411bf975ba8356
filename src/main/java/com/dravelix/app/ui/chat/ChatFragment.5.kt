/*
 * Runs one chat screen with a peer, where the user can send typed text, dictated text or a photo.
 * Text goes straight to getApi().sendMessage. Voice input toggles a ChatVoiceInputRecognizer and
 * writes its results into the same input field. Photos come from the gallery or camera and go
 * through uploadChatImage, which reads the bytes, shrinks them with ImageProcessor, shows a
 * pending placeholder, then posts a multipart request. Both kinds of send call loadMessages after
 * the server accepts them, and the upload flags lock the photo button until the attempt ends.
 */
package com.dravelix.app.ui.chat

import android.Manifest
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.network.SendMessageRequest
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.util.AudioPermissionHelper
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ChatFragment : Fragment() {

    /**
     * Sent as the receiver on both the text and the image request.
     */
    private var peerId: String = ""
    /**
     * Passed to the recognizer as its language; null is passed through unchanged.
     */
    private var myLanguageCode: String? = null

    // Photo input — gallery picks use ACTION_GET_CONTENT, camera uses
    // ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI written to an internal
    // FileProvider-served cache file.
    private var pendingCameraPhotoUri: Uri? = null
    /**
     * Non-null only while an upload coroutine runs, so renderMessages can show the placeholder;
     * the finally block always clears it.
     */
    private var pendingUpload: ChatListItem.PendingUpload? = null
    /**
     * Stops a second pick from starting a parallel upload while one is in flight.
     */
    private var isUploadingImage   = false
    private lateinit var chatVoiceInputButtonView: ImageView
    private lateinit var chatPhotoButtonView: View
    private lateinit var voiceInputRecognizer: ChatVoiceInputRecognizer
    private lateinit var voiceInputPermissionHelper: AudioPermissionHelper
    /**
     * The field text captured when dictation starts, so each recognizer result replaces the
     * dictated part instead of adding to it.
     */
    private var voiceInputBaseText = ""
    private lateinit var chatInput: EditText

    /**
     * The uri is null when the user backs out of the picker, and then nothing is uploaded.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { uploadChatImage(it) } }
    /**
     * The contract returns only a success flag, so the target uri has to come from
     * pendingCameraPhotoUri, set in launchCamera before launch.
     */
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok) pendingCameraPhotoUri?.let { uploadChatImage(it) }
        }
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera()
            else Toast.makeText(requireContext(), "Camera permission required", Toast.LENGTH_SHORT).show()
        }

    /**
     * Tints the button green, then removes the tint after 1000 ms; the isAdded check skips the
     * reset if the fragment has been detached by then.
     */
    private fun flashSendButton(button: View) {
        val green = ColorStateList.valueOf(Color.parseColor("#4CD964"))
        button.backgroundTintList = green
        button.postDelayed({
            if (isAdded) button.backgroundTintList = null
        }, 1000)
    }

    /**
     * One button both starts and stops dictation: a tap while listening stops it, and otherwise
     * support and the microphone permission are checked before starting.
     */
    private fun onVoiceInputButtonTapped() {
        if (voiceInputRecognizer.isListening) {
            voiceInputRecognizer.stop()
            return
        }
        if (!ChatVoiceInputRecognizer.isSupported(requireContext())) {
            Toast.makeText(requireContext(), "Voice dictation is not available on this device", Toast.LENGTH_SHORT).show()
            return
        }
        voiceInputPermissionHelper.ensurePermission(this) {
            startVoiceInput()
        }
    }

    private fun startVoiceInput() {
        // Snapshot taken before start, so partial results that arrive later build on the text as
        // it was typed.
        voiceInputBaseText = chatInput.text.toString()
        setVoiceInputListeningUi(true)
        voiceInputRecognizer.start(
            onPartialResult = { text -> applyVoiceInputText(text) },
            onFinalResult = { text ->
                applyVoiceInputText(text)
                setVoiceInputListeningUi(false)
            },
            onError = {
                setVoiceInputListeningUi(false)
            },
            languageCode = myLanguageCode,
        )
    }

    /**
     * With base "Hi there  " and result "you", the field becomes "Hi there you"; a blank base
     * yields just "you". A later partial result rebuilds the text from the same base.
     */
    private fun applyVoiceInputText(recognized: String) {
        if (!isAdded) return
        val prefix = voiceInputBaseText
        val combined = if (prefix.isBlank()) {
            recognized
        } else {
            prefix.trimEnd() + " " + recognized
        }
        chatInput.setText(combined)
        // Puts the cursor at the end so the user can keep typing after the dictated text.
        chatInput.setSelection(combined.length)
    }

    private fun setVoiceInputListeningUi(listening: Boolean) {
        if (!isAdded) return
        chatVoiceInputButtonView.setColorFilter(
            if (listening) Color.parseColor("#D32F2F") else Color.BLACK
        )
    }

    private fun sendCurrentInput() {
        val text = chatInput.text.toString().trim()
        // Whitespace-only input is dropped without a request.
        if (text.isEmpty()) return

        // Clears the field before the network call, so a second tap while sending finds it empty.
        chatInput.setText("")
        lifecycleScope.launch {
            try {
                getApi().sendMessage(SendMessageRequest(peerId, text))
                loadMessages()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Send failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── Photo input ───────────────────────────────────────────────────────
    private fun showPhotoSourceChooser() {
        val options = arrayOf("Take photo", "Choose from gallery")
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle("Send a photo")
            .setItems(options) { _, which ->
                when (which) {
                    // The indexes follow the order of options: 0 is the camera and 1 is the
                    // gallery.
                    0 -> requestCameraPermissionAndLaunch()
                    1 -> pickImageLauncher.launch("image/*")
                }
            }
            .show()
        capWidthToAppColumn(dlg, requireContext())
    }

    private fun requestCameraPermissionAndLaunch() {
        // Skips the permission prompt when CAMERA is already granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        // Puts the file in cacheDir/images with a millisecond timestamp, so each capture gets a
        // new name.
        val outFile = java.io.File(requireContext().cacheDir, "images").apply { mkdirs() }
            .let { File(it, "chat_${System.currentTimeMillis()}.jpg") }
        // The authority must match a FileProvider declared under packageName + ".fileprovider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            outFile,
        )
        pendingCameraPhotoUri = uri
        takePhotoLauncher.launch(uri)
    }

    private fun uploadChatImage(originalUri: Uri) {
        // A call that arrives while an upload is in progress is dropped, not queued.
        if (isUploadingImage) return
        isUploadingImage = true
        chatPhotoButtonView.isEnabled = false
        lifecycleScope.launch {
            try {
                // Read the picked image, then prepare it for upload off the main thread.
                val origBytes = withContext(Dispatchers.IO) {
                    requireContext().contentResolver.openInputStream(originalUri)?.use { it.readBytes() }
                } ?: error("Could not read file")
                val displayBytes = withContext(Dispatchers.Default) {
                    com.dravelix.app.util.ImageProcessor.prepareBytes(origBytes)
                }

                pendingUpload = ChatListItem.PendingUpload(
                    originalUri,
                    displayBytes.size,
                )
                // Renders the placeholder before the size check and the network call, so it is
                // visible while the request runs.
                renderMessages(scrollToBottom = true)

                // Server-side upload limit: 8 MB
                if (displayBytes.size > 8 * 1024 * 1024) {
                    Toast.makeText(requireContext(),
                        "Image is too large. Maximum size is 8 MB.",
                        Toast.LENGTH_LONG).show()
                    return@launch
                }
                val imageBody = displayBytes.toRequestBody("image/*".toMediaTypeOrNull())
                // The file part is named "image" with filename chat_image.jpg, whatever the source
                // format.
                val filePart = MultipartBody.Part.createFormData(
                    "image", "chat_image.jpg", imageBody)
                // The receiver id goes as a separate plain-text multipart field.
                val receiverBody = peerId.toRequestBody("text/plain".toMediaTypeOrNull())

                val response = getApi().sendImageMessage(receiverBody, filePart)
                if (response.isSuccessful) {
                    loadMessages()   // canonical reload
                } else {
                    if (isAdded) Toast.makeText(requireContext(),
                        "Photo send failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(),
                    "Photo send error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure, exception and early return, so the guard, the
                // placeholder and the button state are always restored.
                isUploadingImage = false
                pendingUpload = null
                if (isAdded) {
                    chatPhotoButtonView.isEnabled = true
                    renderMessages(scrollToBottom = false)
                }
            }
        }
    }

    /**
     * Uses binary units: 1,572,864 gives "1.5 MB", 2,048 gives "2 KB" and 512 gives "512 B".
     */
    private fun formatFileSize(bytes: Int): String = when {
        bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.getDefault(), bytes / 1_048_576.0)
        bytes >= 1024        -> "%.0f KB".format(Locale.getDefault(), bytes / 1024.0)
        else                 -> "$bytes B"
    }

}
