/*
 * Runs a chat's shared-list feature as a chain of dialogs built in code: the type picker opens
 * list creation, which opens the add-item form; the list detail shows items and reloads on
 * matching server control events; an item opens its detail, which opens the add-response form.
 * Network calls run in the host fragment's view lifecycle scope and check isAdded after resuming,
 * before touching views. Both add forms share one set of pending-media fields, reset when either
 * opens, with a generation counter that drops late upload results. Picker and camera launchers are
 * registered at construction.
 */
package com.dravelix.app.ui.sharedlist

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.data.local.SharedListItemDetailEntity
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.network.AddSharedListItemRequest
import com.dravelix.app.network.AddSharedListResponseRequest
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.CreateSharedListRequest
import com.dravelix.app.network.SharedListItem
import com.dravelix.app.network.SharedListItemDetailResponse
import com.dravelix.app.network.SharedListItemResponse
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.common.ChatImageCache
import com.dravelix.app.ui.common.ImageOrientationUtils
import com.dravelix.app.util.AudioPermissionHelper
import com.google.gson.Gson

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Owns the shared-list dialogs of a chat (card creation, list detail,
 * add-item, item detail, add-response). The chat context is supplied by
 * the caller.
 */
class SharedListFlow(
    internal val hostFragment: Fragment,
    internal val api: ApiService,
    internal val chatContext: SharedListChatContext,
    internal val onCardDeleted: () -> Unit = {}
) {
    // Resolved on every access through requireContext, which throws when the fragment is not
    // attached, so most resumed coroutines below check hostFragment.isAdded before using it.
    internal val context: Context get() = hostFragment.requireContext()
    // Read on every access, so each launch binds to the current view lifecycle. Its coroutines are
    // cancelled when the fragment's view is destroyed, and reading it while no view exists throws.
    private val scope get() = hostFragment.viewLifecycleOwner.lifecycleScope
    // Created on first use, so construction does not touch the context; the session supplies the
    // current user id and language code.
    private val sessionManager by lazy { SessionManager(context) }
    private val voiceRecognizer by lazy { ChatVoiceInputRecognizer(context) }
    // One Gson instance serves both the control-event payloads and the cached item-detail JSON.
    internal val gson by lazy { Gson() }
    // Local store of item-detail JSON per user and item; reloadItemDetail paints a cached copy
    // from it before the network answer arrives.
    internal val itemDetailDao by lazy { AppDatabase.getInstance(context).sharedListItemDetailDao() }

    /**
     * Recognizer language: the signed-in user's own language code, used only
     * when it is a valid language tag.
     */
    private fun myLanguageCode(): String? =
        sessionManager.getMyLanguageCode()?.takeIf { ChatVoiceInputRecognizer.isValidLanguageTag(it) }

    /**
     * One quiet, fading pulse: a short decaying burst of noise with a fast
     * attack. Synthesized to an in-memory PCM buffer and played through a
     * static AudioTrack; the buffer is written in full before play() starts.
     */
    private fun playTapClick() {
        // Any failure while building or starting the track is swallowed, so a device that cannot
        // play the click still runs the tap action.
        runCatching {
            // Sample rate and frame count go together: 2,205 frames at 44,100 Hz is the 50 ms that
            // durationMs names, and durationMs is handed to the release step.
            val sampleRate = 44_100
            val durationMs = 50
            val frames = 2_205 // 50ms of audio
            // With k = 9/2205 the envelope exp(-k*i) falls from 1 at the first frame to exp(-9),
            // about 0.00012, at the last, so the tail is near silent.
            val k = 9.0 / frames // decay gives the snap before the fade
            val buffer = ShortArray(frames)
            val rng = java.util.Random()
            for (i in 0 until frames) {
                val decay = kotlin.math.exp(-k * i)
                // Uniform noise in [-1, 1). Scaled by the envelope and by 0.7 of Short.MAX_VALUE,
                // the loudest possible sample is about 22,936, so every value stays inside the
                // 16-bit range.
                val noise = rng.nextDouble() * 2.0 - 1.0
                buffer[i] = (noise * decay * Short.MAX_VALUE * 0.7).toInt().toShort()
            }
            // Static mode needs the whole sound in the buffer before play. The size is frames * 2
            // = 4,410 bytes, because each mono 16-bit frame takes two bytes.
            val track = android.media.AudioTrack.Builder()
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    android.media.AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(frames * 2)
                .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                .build()
            track.write(buffer, 0, frames)
            track.play()
            // Release once the pulse has drained, off the tap path.
            scope.launch { playTapClickStop(durationMs, track) }
        }
    }

    /**
     * Uniform visual + audio acknowledgement for every button in this flow:
     * a tap sound, a brief green pulse of the background (the saved
     * background is restored afterwards), then the action.
     */
    private fun View.onTap(action: () -> Unit) {
        // Marks the view clickable, which views such as TextView or LinearLayout are not by
        // default.
        isClickable = true
        // The background is captured once, when the listener is wired, and every tap restores
        // exactly that drawable.
        val saved = background
        setOnClickListener {
            playTapClick()
            // The highlight is applied before the action, so it also shows when the action opens a
            // dialog. It is reverted 800 ms later through the view's message queue.
            setBackgroundColor(Color.parseColor("#4CD964"))
            postDelayed({ background = saved }, 800)
            // The action runs synchronously after the sound and the highlight; anything it
            // launches in a coroutine finishes later.
            action()
        }
    }

    /** Applies the standard transparent dialog window style to a built AlertDialog. */
    private fun AlertDialog.setTransparentWindow() {
        // Clears the window's default frame so that the dialog layout's own background drawable
        // shows. When the dialog has no window, nothing happens.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    // --- Type picker (shown when pressing the "add a card" dropdown) ---

    fun showTypePicker() {
        // Builds a vertical list of option rows with density-scaled sizes. At density 2.0, for
        // example, the 20 dp side padding is 40 px and each 42 dp box is 84 px square.
        val density = context.resources.displayMetrics.density
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * density).toInt(), (8 * density).toInt(), (20 * density).toInt(), (8 * density).toInt())
        }
        // Each option is a "+" box + label, taking the full width.
        lateinit var typeDialog: AlertDialog
        // Local helper that appends one full-width row; the row's click handler dismisses the
        // picker first and then calls the handler.
        fun typeRow(title: String, handler: () -> Unit) {
            val plusBox = FrameLayout(context).apply {
                setBackgroundResource(R.drawable.card_square_background)
                val iconSize = (24 * density).toInt()
                elevation = 3 * density
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_card_add)
                    setColorFilter(android.graphics.Color.parseColor("#1B4D1E"))
                }, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
            }
            val label = TextView(context).apply {
                text = title
                textSize = 16f
                setTextColor(android.graphics.Color.BLACK)
                gravity = Gravity.CENTER_VERTICAL
            }
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (6 * density).toInt(), 0, (6 * density).toInt())
                isClickable = true
                setOnClickListener {
                    // typeDialog is lateinit. It is assigned below before show(), so it is
                    // initialised before any row can be tapped.
                    typeDialog.dismiss()
                    handler()
                }
            }
            rowLayout.addView(plusBox, LinearLayout.LayoutParams((42 * density).toInt(), (42 * density).toInt()))
            rowLayout.addView(label, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (42 * density).toInt()
            ).apply { marginStart = (14 * density).toInt() })
            container.addView(rowLayout, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        // Only one card type exists here, so the picker shows a single row leading to list
        // creation.
        typeRow("List") { showCreateListDialog() }

        typeDialog = AlertDialog.Builder(context)
            .setTitle("Add a card")
            .setView(container)
            .create()
        typeDialog.show()
    }

    // --- Create list (title + description + first item) ---

    private fun showCreateListDialog() {
        // Inflated without a parent, because AlertDialog supplies the container when the view is
        // set.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shared_list_create, null)
        val titleInput = dialogView.findViewById<EditText>(R.id.sharedListTitleInput)
        val descriptionInput = dialogView.findViewById<EditText>(R.id.sharedListDescriptionInput)
        val deadlineButton = dialogView.findViewById<TextView>(R.id.sharedListDeadlineButton)
        wireVoiceButton(dialogView.findViewById(R.id.sharedListTitleVoiceButton), titleInput)
        wireVoiceButton(dialogView.findViewById(R.id.sharedListDescriptionVoiceButton), descriptionInput)
        // Holds the chosen deadline as ISO text. It stays null, and is sent as null, until a date
        // is picked.
        var selectedDeadlineIso: String? = null
        deadlineButton.onTap {
            // A fresh Calendar is made on each tap, so the picker always opens on today's date
            // rather than on the previous choice.
            val calendar = Calendar.getInstance()
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    calendar.set(year, month, day, 0, 0, 0)
                    // The calendar is set to local midnight of the picked day but formatted in
                    // UTC. In a zone two hours ahead of UTC, the stored value is therefore the
                    // previous day at 22:00:00, while the button still shows the picked day.
                    selectedDeadlineIso = isoFormat().format(calendar.time)
                    deadlineButton.text = displayDateFormat().format(calendar.time)
                    deadlineButton.setTextColor(android.graphics.Color.parseColor("#1B4D1E"))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        dialog.setTransparentWindow()

        val cancelButton = dialogView.findViewById<View>(R.id.sharedListCreateCancelButton)
        cancelButton.onTap {
            dialog.dismiss()
        }
        val submitButton = dialogView.findViewById<View>(R.id.sharedListCreateSubmitButton)
        submitButton.onTap {
            // Whitespace-only titles count as empty and stop the submit with a toast.
            val title = titleInput.text?.toString()?.trim().orEmpty()
            if (title.isEmpty()) {
                Toast.makeText(context, "Title is required", Toast.LENGTH_SHORT).show()
                return@onTap
            }
            // Blank descriptions become null rather than an empty string.
            val description = descriptionInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            scope.launch {
                // Any thrown failure becomes a null response and is handled like an unsuccessful
                // one.
                val response = runCatching {
                    api.createSharedList(
                        CreateSharedListRequest(
                            chatType = chatContext.chatType,
                            peerId = chatContext.peerId,
                            circleId = chatContext.circleId,
                            title = title,
                            description = description,
                            deadlineAt = selectedDeadlineIso
                        )
                    )
                }.getOrNull()
                // The fragment may have been detached while the request ran; returning here keeps
                // requireContext from throwing on the toast.
                if (!hostFragment.isAdded) return@launch
                if (response != null && response.isSuccessful && response.body() != null) {
                    // On success the create dialog closes and the add-item form opens for the new
                    // list. Its callback does nothing, because no list detail is open to refresh.
                    dialog.dismiss()
                    val newListId = response.body()!!.list.id
                    showAddItemDialog(newListId) { /* no list detail to refresh */ }
                } else {
                    Toast.makeText(context, "Failed to create list", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
    }

    // --- List detail (items + top-right + button) ---

    fun showListDetail(listId: String) {
        // Shows the dialog before its data arrives. reloadListDetail fills in title, dates and
        // items asynchronously, so the dialog first appears with the layout's initial contents.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shared_list_detail, null)
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        dialog.setTransparentWindow()

        val closeButton = dialogView.findViewById<View>(R.id.sharedListDetailCloseButton)
        closeButton.onTap {
            dialog.dismiss()
        }
        val xButton = dialogView.findViewById<View>(R.id.sharedListDetailXButton)
        xButton.onTap {
            dialog.dismiss()
        }
        // The visibility of this button is set by reloadListDetail from the creator check. Its
        // handler asks for confirmation before deleting on the server.
        val deleteButton = dialogView.findViewById<View>(R.id.sharedListDetailDeleteButton)
        deleteButton.onTap {
            // Deletion needs a second confirmation dialog; Cancel passes null, which just closes
            // it.
            AlertDialog.Builder(context)
                .setTitle("Delete this card?")
                .setMessage("This will permanently remove the list and all its items and responses for everyone in this chat.")
                .setPositiveButton("Delete") { _, _ ->
                    scope.launch {
                        // After a successful delete, this dialog closes and onCardDeleted lets the
                        // caller react. On failure the dialog stays open and a toast appears.
                        val response = runCatching { api.deleteSharedList(listId) }.getOrNull()
                        if (!hostFragment.isAdded) return@launch
                        if (response != null && response.isSuccessful) {
                            dialog.dismiss()
                            onCardDeleted()
                        } else {
                            Toast.makeText(context, "Failed to delete list", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        dialog.show()

        reloadListDetail(dialogView, listId)

        val addItemButton = dialogView.findViewById<View>(R.id.sharedListDetailAddItemButton)
        addItemButton.onTap {
            // The refresh callback reuses this dialog's view, so an added item appears without
            // reopening the list.
            showAddItemDialog(listId) {
                reloadListDetail(dialogView, listId)
            }
        }

        // Refresh this card when its list is updated elsewhere.
        val controlListener = ConnectionTransportManager.ControlEventListener { eventName, data ->
            if (eventName != "shared-list-updated") return@ControlEventListener
            // Payloads that do not parse leave event null and are ignored, as are updates for
            // other lists.
            val event = runCatching { gson.fromJson(data, SharedListUpdatedEvent::class.java) }.getOrNull()
            if (event != null && event.listId == listId) {
                // The reload is posted to the main dispatcher. It is skipped if the fragment is
                // gone or this dialog has been dismissed in the meantime.
                scope.launch(Dispatchers.Main) {
                    if (hostFragment.isAdded && dialog.isShowing) reloadListDetail(dialogView, listId)
                }
            }
        }
        // The listener lives as long as this dialog. The dismiss listener below removes it;
        // without that removal, a closed dialog's listener would stay registered.
        ConnectionTransportManager.addControlListener(controlListener)
        dialog.setOnDismissListener {
            ConnectionTransportManager.removeControlListener(controlListener)
        }
    }

    // Fetches the list and rebuilds the whole detail view: header fields, the creator-only delete
    // button and one row per item. A thrown failure, an unsuccessful response, a null body or a
    // detached fragment returns early and leaves the previous contents unchanged. Each call starts
    // its own coroutine, so overlapping reloads each repaint when they finish.
    internal fun reloadListDetail(dialogView: View, listId: String) {
        scope.launch {
            val response = runCatching { api.getSharedList(listId) }.getOrNull()
            if (!hostFragment.isAdded || response == null || response.isSuccessful.not() || response.body() == null) return@launch
            val body = response.body()!!
            dialogView.findViewById<TextView>(R.id.sharedListDetailTitle).text = body.list.title
            // createdAt goes through formatDisplayDate, which returns an empty string for a
            // missing or unparsable timestamp.
            dialogView.findViewById<TextView>(R.id.sharedListDetailCreatedAt).text =
                formatDisplayDate(body.list.createdAt)
            val descriptionView = dialogView.findViewById<TextView>(R.id.sharedListDetailDescription)
            // An empty description or deadline is hidden rather than shown blank.
            if (body.list.description.isNullOrBlank()) {
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.text = body.list.description
                descriptionView.visibility = View.VISIBLE
            }
            val deadlineView = dialogView.findViewById<TextView>(R.id.sharedListDetailDeadline)
            if (body.list.deadlineAt.isNullOrBlank()) {
                deadlineView.visibility = View.GONE
            } else {
                deadlineView.text = "Deadline: ${formatDisplayDate(body.list.deadlineAt)}"
                deadlineView.visibility = View.VISIBLE
            }
            // Only the list's creator sees the delete button; the comparison is against the
            // signed-in user's id from the session.
            val isCreator = body.list.createdBy == sessionManager.getCurrentUserId()
            dialogView.findViewById<View>(R.id.sharedListDetailDeleteButton).visibility =
                if (isCreator) View.VISIBLE else View.GONE
            val itemsContainer = dialogView.findViewById<LinearLayout>(R.id.sharedListDetailItemsContainer)
            // Existing rows are removed first, so each reload replaces the item list instead of
            // appending to it.
            itemsContainer.removeAllViews()
            // The empty-state text shows only when the server returns no items.
            dialogView.findViewById<TextView>(R.id.sharedListDetailEmptyText).visibility =
                if (body.items.isEmpty()) View.VISIBLE else View.GONE
            for (item in body.items) {
                itemsContainer.addView(buildItemRow(item, listId, dialogView, listId))
            }
        }
    }

    /**
     * Renders an item as a row: a checkbox, the item label with its response
     * count badge (tapping opens the item detail), and the newest response
     * underneath when there is one.
     */
    private fun buildItemRow(
        item: SharedListItem,
        listId: String,
        detailView: View,
        reloadListId: String
    ): View {
        // Builds the row in code: a pale vertical container holding the checkbox line and, when
        // there is one, the newest response below it. Sizes scale with density; at density 3.0,
        // for example, the 6 dp horizontal padding and the bottom margin are 18 px.
        val density = context.resources.displayMetrics.density
        val rowContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.parseColor("#FFFDE7"))
            val padH = (6 * density).toInt()
            val padV = (2 * density).toInt()
            setPadding(padH, padV, padH, padV)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = padH }
        }
        val mainRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, (1 * density).toInt(), 0, 0)
        }

        // Checkbox — tap toggles checked without opening item detail.
        var checked = item.checked
        // A TextView with box characters acts as the checkbox. The checked state enlarges it from
        // 22 sp to 28 sp and switches its colour through checkedColor.
        val checkbox = TextView(context).apply {
            text = if (checked) "☑" else "☐"
            textSize = if (checked) 28f else 22f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            val pad = (4 * density).toInt()
            setPadding(pad, pad, (20 * density).toInt(), pad)
            setTextColor(checkedColor(checked))
            isClickable = true
            isFocusable = true
            // The tap updates the UI first, then sends a response that carries only the checked
            // flag. For an unchecked item the box turns to ☑ at once and checked = true is sent.
            // If the request throws or fails, the captured checked variable is flipped back and
            // the box returns to ☐.
            onTap {
                checked = !checked
                text = if (checked) "☑" else "☐"
                textSize = if (checked) 28f else 22f
                setTextColor(checkedColor(checked))
                scope.launch {
                    val response = runCatching {
                        api.addSharedListResponse(
                            item.id,
                            AddSharedListResponseRequest(
                                text = null,
                                numericValue = null,
                                unit = null,
                                photoUrl = null,
                                photoPublicId = null,
                                videoUrl = null,
                                videoPublicId = null,
                                checked = checked
                            )
                        )
                    }.getOrNull()
                    // If the fragment was detached in the meantime, neither the rollback nor
                    // anything else runs.
                    if (!hostFragment.isAdded) return@launch
                    if (response == null || !response.isSuccessful) {
                        checked = !checked
                        text = if (checked) "☑" else "☐"
                        textSize = if (checked) 28f else 22f
                        setTextColor(checkedColor(checked))
                    }
                }
            }
        }
        mainRow.addView(checkbox)

        // Number and unit are joined with a middle dot and follow the text after a dash. Text
        // "Milk", value 2.0, unit "l" and a photo give the label "Milk — 2 · l 📷".
        val numberPart = mutableListOf<String>().apply {
            item.numericValue?.let { add(formatNumber(it)) }
            item.unit?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        val mediaIndicators = StringBuilder().apply {
            if (!item.photoUrl.isNullOrBlank()) append(" 📷")
            if (!item.videoUrl.isNullOrBlank()) append(" 🎬")
        }.toString()
        val label = buildString {
            // Missing or blank item text shows as "(no text)", so the row always has a label even
            // when only media or a number was given.
            append(if (item.text.isNullOrBlank()) "(no text)" else item.text)
            if (numberPart.isNotEmpty()) append(" — ").append(numberPart.joinToString(" · "))
            append(mediaIndicators)
        }

        // Item detail tappable area (text + badge together)
        val itemDetailArea = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            // Zero width with weight 1 makes this area take all the space right of the checkbox,
            // so the whole text-plus-badge region opens the item detail.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            isClickable = true
            isFocusable = true
            // The item detail's change callback reloads this list detail through the view and id
            // passed in.
            onTap {
                showItemDetail(item.id) {
                    reloadListDetail(detailView, reloadListId)
                }
            }
        }
        val labelView = TextView(context).apply {
            text = label
            textSize = 14f
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextColor(android.graphics.Color.parseColor("#222222"))
            // Inside the area the label also gets weight 1, which pushes the fixed-size badge to
            // the right edge. Long text is cut to one line with an ellipsis.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
        }
        itemDetailArea.addView(labelView)

        // Response count badge — green circle with the count right-aligned.
        val badgeSize = (22 * density).toInt()
        val badgeView = TextView(context).apply {
            // A null response count shows as 0.
            text = (item.responseCount ?: 0).toString()
            textSize = 11f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setTextColor(android.graphics.Color.WHITE)
            background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.badge_green_circle)
            layoutParams = LinearLayout.LayoutParams(badgeSize, badgeSize).apply {
                marginStart = (8 * density).toInt()
            }
        }
        itemDetailArea.addView(badgeView)

        mainRow.addView(itemDetailArea)
        rowContainer.addView(mainRow)

        // Newest response underneath the item line, aligned with its text.
        val latest = item.latestResponse
        // The preview row is added only when the server sends a newest response for the item.
        if (latest != null) {
            rowContainer.addView(buildLatestResponsePreviewRow(latest))
        }

        return rowContainer
    }

    private fun checkedColor(checked: Boolean): Int =
        android.graphics.Color.parseColor(if (checked) "#2E7D32" else "#999999")

    /**
     * The newest response's preview line under the item in the list detail:
     * a small arrow, an optional thumbnail/icon for attached photos/videos,
     * and the response label (text, or a media label when there is no text).
     * Tapping opens the full response in a dialog.
     */
    private fun buildLatestResponsePreviewRow(response: SharedListItemResponse): View {
        // Builds one tappable line, indented 26 dp (78 px at density 3.0) so it sits under the
        // item text past the checkbox. Tapping it opens only this response.
        val density = context.resources.displayMetrics.density
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            // Indent to roughly align under the item text (past the checkbox).
            setPadding((26 * density).toInt(), 0, 0, (2 * density).toInt())
            isClickable = true
            isFocusable = true
            onTap { showSingleResponseDetail(response) }
        }
        // Return arrow — signals "response of the item above".
        row.addView(TextView(context).apply {
            text = "↳"
            textSize = 12f
            setTextColor(android.graphics.Color.parseColor("#999999"))
        })
        val hasPhoto = !response.photoUrl.isNullOrBlank()
        val hasVideo = !response.videoUrl.isNullOrBlank()
        // Text wins over media. A response with text and a photo shows its text; a video-only one
        // shows "Video"; a photo-only one shows "Photo"; one with nothing shows "(no text)".
        val line = when {
            !response.text.isNullOrBlank() -> response.text
            hasVideo -> "Video"
            hasPhoto -> "Photo"
            else -> "(no text)"
        }
        // The 24 dp icon is added before its image is known. A photo fills it later from
        // ChatImageCache, while a video without a photo shows the card-add drawable at once.
        if (hasPhoto || hasVideo) {
            val attachmentIcon = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()).apply {
                    marginStart = (6 * density).toInt()
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            row.addView(attachmentIcon)
            // Photo thumbnail icon; videos get the attach icon instead.
            if (hasPhoto) {
                hostFragment.viewLifecycleOwner.lifecycleScope.launch {
                    val bmp = runCatching { ChatImageCache.load(context, response.photoUrl!!) }.getOrNull()
                    // If loading fails or the fragment is gone, the icon simply stays empty.
                    if (hostFragment.isAdded && bmp != null) attachmentIcon.setImageBitmap(bmp)
                }
            } else {
                attachmentIcon.setImageResource(R.drawable.ic_card_add)
            }
        }
        row.addView(TextView(context).apply {
            // A missing sender name shows as "?", so a photo-only response from an unnamed user
            // reads "?: Photo".
            text = "${response.userName ?: "?"}: $line"
            textSize = 12f
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextColor(android.graphics.Color.parseColor("#555555"))
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginStart = (6 * density).toInt() }
        })
        return row
    }

    /**
     * Show ONLY the given response, fully — photo/video/full text/number —
     * plus who sent it and when. Opened by tapping the newest response below
     * an item in the list detail.
     */
    private fun showSingleResponseDetail(response: SharedListItemResponse) {
        // Builds the whole dialog in code, in a fixed order: sender header, photo, video link,
        // text, number line and a close pill. Each optional part is added only when its field is
        // non-blank.
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (24 * displayDensity()).toInt()
            setPadding(pad, pad, pad, (24 * displayDensity()).toInt())
            setBackgroundResource(R.drawable.dialog_light_gray_background)
        }
        // "<name> · <timestamp>" header in small bold text.
        content.addView(TextView(context).apply {
            text = "${response.userName ?: "?"} · ${formatDisplayDate(response.createdAt)}"
            textSize = 11f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor("#999999"))
        })
        // The photo view is added at a fixed 220 dp height with no image and is filled once the
        // cached loader returns. Tapping it opens the full-size viewer.
        response.photoUrl?.takeIf { it.isNotBlank() }?.let { photoUrl ->
            val photoView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (220 * displayDensity()).toInt()
                ).apply { topMargin = (12 * displayDensity()).toInt() }
                scaleType = ImageView.ScaleType.CENTER_CROP
                onTap { showFullImage(photoUrl) }
            }
            content.addView(photoView)
            scope.launch {
                val bitmap = runCatching { ChatImageCache.load(context, photoUrl) }.getOrNull()
                if (hostFragment.isAdded && bitmap != null) photoView.setImageBitmap(bitmap)
            }
        }
        response.videoUrl?.takeIf { it.isNotBlank() }?.let { videoUrl ->
            content.addView(TextView(context).apply {
                text = "▶ Video attached - tap to open"
                textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(android.graphics.Color.parseColor("#1B4D1E"))
                setPadding(0, (12 * displayDensity()).toInt(), 0, 0)
                // Opens the video URL with ACTION_VIEW. If no app can handle it, runCatching
                // swallows the failure and the tap does nothing visible.
                onTap {
                    runCatching {
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(videoUrl)))
                    }
                }
            })
        }
        response.text?.takeIf { it.isNotBlank() }?.let { text ->
            content.addView(TextView(context).apply {
                this.text = text
                textSize = 15f
                setTextColor(android.graphics.Color.parseColor("#222222"))
                setPadding(0, (12 * displayDensity()).toInt(), 0, 0)
            })
        }
        // Uses the same number formatting as the item label: value 3.0 with unit "kg" shows "3 ·
        // kg", and a unit alone shows just the unit.
        val numberPart = mutableListOf<String>().apply {
            response.numericValue?.let { add(formatNumber(it)) }
            response.unit?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        if (numberPart.isNotEmpty()) {
            content.addView(TextView(context).apply {
                text = numberPart.joinToString(" · ")
                textSize = 13f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(android.graphics.Color.parseColor("#1B4D1E"))
                setPadding(0, (8 * displayDensity()).toInt(), 0, 0)
            })
        }
        // Centered close pill.
        val buttonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (16 * displayDensity()).toInt() }
        }
        val closePill = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                (160 * displayDensity()).toInt(), (44 * displayDensity()).toInt()
            )
            gravity = android.view.Gravity.CENTER
            background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.pill_button_darkgreen_convex)
            text = "Close"
            setTextColor(android.graphics.Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        buttonRow.addView(closePill)
        content.addView(buttonRow)
        val dialog = AlertDialog.Builder(context)
            .setView(content)
            .setCancelable(true)
            .create()
        dialog.setTransparentWindow()
        // The close handler is attached after the dialog is created, because it needs the dialog
        // in order to dismiss it.
        closePill.onTap { dialog.dismiss() }
        dialog.show()
    }

    private fun displayDensity(): Float = context.resources.displayMetrics.density

    // Shows one image in a dialog sized to 80% of the screen height, for example 1,920 px on a
    // 2,400 px tall display; FIT_CENTER keeps the whole image visible. The dialog appears empty
    // and is filled when the bitmap loads, and tapping the image closes it.
    private fun showFullImage(url: String) {
        val dm = context.resources.displayMetrics
        val imageView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (dm.heightPixels * 0.8).toInt()
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }
        val dialog = AlertDialog.Builder(context).setView(imageView).setCancelable(true).create()
        dialog.setTransparentWindow()
        imageView.onTap { dialog.dismiss() }
        dialog.show()
        scope.launch {
            val bitmap = runCatching { ChatImageCache.load(context, url) }.getOrNull()
            if (hostFragment.isAdded && bitmap != null) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    // --- Add item ---

    private var pendingCameraPhotoUri: Uri? = null
    // The status and preview views of whichever add form is open. An upload captures the status
    // view when it starts and reads the preview view when it finishes.
    private var mediaStatusView: TextView? = null
    private var mediaPreviewView: ImageView? = null
    // Server URL and id of the uploaded photo and video, sent with the next item or response
    // submit. Each later upload of the same kind replaces them.
    private var pendingPhotoUrl: String? = null
    private var pendingPhotoPublicId: String? = null
    private var pendingVideoUrl: String? = null
    private var pendingVideoPublicId: String? = null
    // True while any upload for the open form is running; submit is refused while it is set.
    private var uploadingMedia = false
    // Uploads still running for the dialog currently open, and the number of that dialog.
    private var activeUploads = 0
    // Incremented by resetPendingMedia each time an add form opens. An upload compares its saved
    // value with this one and drops its result on a mismatch.
    private var mediaGeneration = 0

    // Opens the add-item form for listId and calls onAdded once the server accepts the item.
    // Pending media is reset first, so attachments from a previously opened form are never sent
    // with this one.
    private fun showAddItemDialog(listId: String, onAdded: () -> Unit) {
        resetPendingMedia()
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shared_list_add_item, null)
        val textInput = dialogView.findViewById<EditText>(R.id.sharedListItemTextInput)
        val additionalInput = dialogView.findViewById<EditText>(R.id.sharedListItemAdditionalInput)
        val valueInput = dialogView.findViewById<EditText>(R.id.sharedListItemValueInput)
        val unitInput = dialogView.findViewById<EditText>(R.id.sharedListItemUnitInput)
        // These fields are set after resetPendingMedia cleared them, so uploads started from this
        // form report into its views.
        mediaStatusView = dialogView.findViewById(R.id.sharedListItemMediaStatus)
        mediaPreviewView = dialogView.findViewById(R.id.sharedListItemPhotoPreview)
        wireVoiceButton(dialogView.findViewById(R.id.sharedListItemTextVoiceButton), textInput)
        wireVoiceButton(dialogView.findViewById(R.id.sharedListItemAdditionalVoiceButton), additionalInput)
        wireValueStepper(
            dialogView.findViewById(R.id.sharedListItemValueMinusButton),
            dialogView.findViewById(R.id.sharedListItemValuePlusButton),
            valueInput
        )

        val cameraButton = dialogView.findViewById<View>(R.id.sharedListItemCameraButton)
        // Camera, gallery photo and gallery video all end in uploadPickedMedia, through the
        // launchers registered at construction.
        cameraButton.onTap {
            requestCameraAndLaunch()
        }
        val photoButton = dialogView.findViewById<View>(R.id.sharedListItemPhotoButton)
        photoButton.onTap {
            pickPhotoLauncher.launch("image/*")
        }
        val videoButton = dialogView.findViewById<View>(R.id.sharedListItemVideoButton)
        videoButton.onTap {
            pickVideoLauncher.launch("video/*")
        }

        val dialog = AlertDialog.Builder(context).setView(dialogView).setCancelable(true).create()
        dialog.setTransparentWindow()

        val cancelButton = dialogView.findViewById<View>(R.id.sharedListItemXButton)
        cancelButton.onTap {
            dialog.dismiss()
        }
        val submitButton = dialogView.findViewById<View>(R.id.sharedListItemSubmitButton)
        submitButton.onTap {
            // Submitting while an upload runs would send the item without that attachment, so the
            // tap is refused until uploadingMedia clears.
            if (uploadingMedia) {
                Toast.makeText(context, "Please wait for the upload to finish", Toast.LENGTH_SHORT).show()
                return@onTap
            }
            val text = textInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val additionalText = additionalInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val unit = unitInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val valueText = valueInput.text?.toString()?.trim()
            // Value text that does not parse, such as "abc", becomes null and counts as no value.
            val numericValue = valueText?.toDoubleOrNull()
            // At least one of text, extra text, unit, value, photo or video must be present; an
            // item with only an uploaded photo is valid.
            if (text == null && additionalText == null && unit == null && numericValue == null &&
                pendingPhotoUrl == null && pendingVideoUrl == null
            ) {
                Toast.makeText(context, "At least one field is required", Toast.LENGTH_SHORT).show()
                return@onTap
            }
            scope.launch {
                // Failures of the call show a toast and stop here; cancellation is passed on. A
                // non-success response is handled below.
                val response = try {
                    // The pending media fields are read when this coroutine starts, right after
                    // the tap.
                    api.addSharedListItem(
                        listId,
                        AddSharedListItemRequest(
                            text = text,
                            additionalText = additionalText,
                            numericValue = numericValue,
                            unit = unit,
                            photoUrl = pendingPhotoUrl,
                            photoPublicId = pendingPhotoPublicId,
                            videoUrl = pendingVideoUrl,
                            videoPublicId = pendingVideoPublicId
                        )
                    )
                } catch (e: CancellationException) {
                    // Rethrowing keeps structured cancellation intact when the view lifecycle
                    // ends; the generic catch below would otherwise show a failure toast for it.
                    throw e
                } catch (_: Exception) {
                    Toast.makeText(context, "Failed to add item", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                if (!hostFragment.isAdded) return@launch
                if (response.isSuccessful) {
                    // On success the form closes and onAdded refreshes the caller: the list
                    // detail, or nothing after list creation.
                    dialog.dismiss()
                    onAdded()
                } else {
                    Toast.makeText(context, "Failed to add item", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
    }

    // --- Item detail + add response ---

    private fun showItemDetail(itemId: String, onChanged: () -> Unit) {
        // Opens an item's detail. The dialog is shown at once and filled by reloadItemDetail,
        // first from the local cache and then from the server. The last loaded item is kept in
        // item, so the add-response form can start from its current checked state.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shared_list_item_detail, null)
        val dialog = AlertDialog.Builder(context).setView(dialogView).setCancelable(true).create()
        dialog.setTransparentWindow()
        dialogView.findViewById<View>(R.id.sharedListItemDetailXButton).onTap { dialog.dismiss() }
        dialog.show()

        var item: SharedListItem? = null
        reloadItemDetail(dialogView, itemId, onChanged) { loaded -> item = loaded }

        val addResponseButton = dialogView.findViewById<View>(R.id.sharedListItemDetailAddResponseButton)
        addResponseButton.onTap {
            val current = item
            // Before any load finishes, item is null and the form starts unchecked.
            showAddResponseDialog(itemId, current?.checked ?: false) {
                // After a response is added, this detail closes instead of reloading, and
                // onChanged refreshes the list detail underneath.
                dialog.dismiss()
                onChanged()
            }
        }
    }

    // Paints the item detail twice when it can: first from the stored JSON for this user and item,
    // then from the server, saving the fresh copy. afterLoad receives the item each time, so
    // callers hold the newest state. Without a signed-in user id nothing is loaded, and the dialog
    // keeps its initial contents.
    private fun reloadItemDetail(
        dialogView: View,
        itemId: String,
        onChanged: () -> Unit,
        afterLoad: (SharedListItem) -> Unit = {}
    ) {
        val userId = sessionManager.getCurrentUserId() ?: return
        scope.launch {
            // The stored copy is painted first; a failed fetch leaves it on screen.
            val cached = withContext(Dispatchers.IO) {
                itemDetailDao.get(userId, itemId)
            }?.let {
                // A stored row whose JSON does not parse is treated like no cache.
                runCatching { gson.fromJson(it.json, SharedListItemDetailResponse::class.java) }.getOrNull()
            }
            if (hostFragment.isAdded && cached != null) {
                afterLoad(cached.item)
                renderItemDetail(dialogView, cached)
            }
            val response = runCatching { api.getSharedListItem(itemId) }.getOrNull()
            // A failed fetch returns here and leaves the cached paint on screen.
            if (!hostFragment.isAdded || response == null || response.isSuccessful.not() || response.body() == null) return@launch
            val detail = response.body()!!
            // The fresh response is stored before it is rendered, keyed by item and owner, so the
            // next open starts from it.
            withContext(Dispatchers.IO) {
                itemDetailDao.upsert(
                    SharedListItemDetailEntity(itemId = itemId, ownerUserId = userId, json = gson.toJson(detail))
                )
            }
            afterLoad(detail.item)
            renderItemDetail(dialogView, detail)
        }
    }

    // Runs inside reloadItemDetail's coroutine. The item photo is loaded inline, so the response
    // rows are built only after that load returns.
    private suspend fun renderItemDetail(dialogView: View, detail: SharedListItemDetailResponse) {
        val item = detail.item
        dialogView.findViewById<TextView>(R.id.sharedListItemDetailMeta).text =
            "${item.creatorName ?: "?"} · ${formatDisplayDate(item.createdAt)}"
        val lineView = dialogView.findViewById<TextView>(R.id.sharedListItemDetailLine)
        val numberPart = mutableListOf<String>().apply {
            item.numericValue?.let { add(formatNumber(it)) }
            item.unit?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        // Parts are joined with dashes only between non-empty pieces. Text "Tent", extra "blue",
        // value 3.0 and unit "pcs" give "Tent — blue — 3 · pcs", while extra text alone gives just
        // "blue".
        val line = StringBuilder().apply {
            if (!item.text.isNullOrBlank()) append(item.text)
            if (!item.additionalText.isNullOrBlank()) {
                if (isNotEmpty()) append(" — ")
                append(item.additionalText)
            }
            if (numberPart.isNotEmpty()) {
                if (isNotEmpty()) append(" — ")
                append(numberPart.joinToString(" · "))
            }
        }.toString()
        // An item with none of these parts hides the line instead of showing an empty row.
        if (line.isNotEmpty()) {
            lineView.text = line
            lineView.visibility = View.VISIBLE
        } else {
            lineView.visibility = View.GONE
        }

        val photoView = dialogView.findViewById<ImageView>(R.id.sharedListItemDetailPhoto)
        if (item.photoUrl.isNullOrBlank()) {
            photoView.visibility = View.GONE
        } else {
            photoView.visibility = View.VISIBLE
            photoView.onTap { showFullImage(item.photoUrl!!) }
            val bitmap = runCatching { ChatImageCache.load(context, item.photoUrl!!) }.getOrNull()
            // If loading fails, the photo view stays visible with no image.
            if (hostFragment.isAdded && bitmap != null) {
                photoView.setImageBitmap(bitmap)
            }
        }

        val videoLink = dialogView.findViewById<TextView>(R.id.sharedListItemDetailVideoLink)
        if (item.videoUrl.isNullOrBlank()) {
            videoLink.visibility = View.GONE
        } else {
            videoLink.visibility = View.VISIBLE
            videoLink.onTap {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.videoUrl)))
                }
            }
        }

        val responsesContainer = dialogView.findViewById<LinearLayout>(R.id.sharedListItemDetailResponsesContainer)
        // Cleared first, so the second render after the network fetch replaces the cached rows
        // instead of adding to them.
        responsesContainer.removeAllViews()
        // The responses header is hidden when there are no responses.
        dialogView.findViewById<TextView>(R.id.sharedListItemDetailResponsesHeader).visibility =
            if (detail.responses.isEmpty()) View.GONE else View.VISIBLE
        for (response in detail.responses) {
            responsesContainer.addView(buildResponseRow(response))
        }
    }

    // Builds one response for the item detail, stacked vertically: a 140 dp photo, a video link,
    // text, the number line and a small name-and-time footer. Each optional part appears only when
    // present. Photos load asynchronously and open the full image on tap.
    private fun buildResponseRow(response: SharedListItemResponse): View {
        val density = context.resources.displayMetrics.density
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (6 * density).toInt()
            setPadding(0, pad, 0, pad)
        }
        response.photoUrl?.takeIf { it.isNotBlank() }?.let { photoUrl ->
            val photoView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (140 * density).toInt()
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                onTap { showFullImage(photoUrl) }
            }
            row.addView(photoView)
            scope.launch {
                val bitmap = runCatching { ChatImageCache.load(context, photoUrl) }.getOrNull()
                if (hostFragment.isAdded && bitmap != null) photoView.setImageBitmap(bitmap)
            }
        }
        response.videoUrl?.takeIf { it.isNotBlank() }?.let { videoUrl ->
            row.addView(TextView(context).apply {
                text = "▶ Video attached - tap to open"
                textSize = 13f
                setTextColor(android.graphics.Color.parseColor("#1B4D1E"))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                isClickable = true
                isFocusable = true
                onTap {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)))
                    }
                }
            })
        }
        response.text?.takeIf { it.isNotBlank() }?.let { text ->
            row.addView(TextView(context).apply {
                this.text = text
                textSize = 13f
                setTextColor(android.graphics.Color.parseColor("#222222"))
            })
        }
        val numberPart = mutableListOf<String>().apply {
            response.numericValue?.let { add(formatNumber(it)) }
            response.unit?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        if (numberPart.isNotEmpty()) {
            row.addView(TextView(context).apply {
                text = numberPart.joinToString(" · ")
                textSize = 12f
                setTextColor(android.graphics.Color.parseColor("#1B4D1E"))
            })
        }
        row.addView(TextView(context).apply {
            text = "${response.userName ?: "?"} · ${formatDisplayDate(response.createdAt)}"
            textSize = 10f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor("#999999"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (4 * density).toInt() }
        })
        return row
    }

    // Opens the add-response form for itemId, with the checkbox preset to the item's current
    // state. Like the add-item form, it resets and then owns the shared pending-media fields.
    private fun showAddResponseDialog(itemId: String, initialChecked: Boolean, onAdded: () -> Unit) {
        resetPendingMedia()
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shared_list_add_response, null)
        val textInput = dialogView.findViewById<EditText>(R.id.sharedListResponseTextInput)
        val valueInput = dialogView.findViewById<EditText>(R.id.sharedListResponseValueInput)
        val unitInput = dialogView.findViewById<EditText>(R.id.sharedListResponseUnitInput)
        val checkedBox = dialogView.findViewById<CheckBox>(R.id.sharedListResponseCheckedBox)
        checkedBox.isChecked = initialChecked
        mediaStatusView = dialogView.findViewById(R.id.sharedListResponseMediaStatus)
        mediaPreviewView = dialogView.findViewById(R.id.sharedListResponsePhotoPreview)
        wireVoiceButton(dialogView.findViewById(R.id.sharedListResponseTextVoiceButton), textInput)
        wireValueStepper(
            dialogView.findViewById(R.id.sharedListResponseValueMinusButton),
            dialogView.findViewById(R.id.sharedListResponseValuePlusButton),
            valueInput
        )

        val cameraButton = dialogView.findViewById<View>(R.id.sharedListResponseCameraButton)
        cameraButton.onTap {
            requestCameraAndLaunch()
        }
        val photoButton = dialogView.findViewById<View>(R.id.sharedListResponsePhotoButton)
        photoButton.onTap {
            pickPhotoLauncher.launch("image/*")
        }
        val videoButton = dialogView.findViewById<View>(R.id.sharedListResponseVideoButton)
        videoButton.onTap {
            pickVideoLauncher.launch("video/*")
        }

        val dialog = AlertDialog.Builder(context).setView(dialogView).setCancelable(true).create()
        dialog.setTransparentWindow()

        val cancelButton = dialogView.findViewById<View>(R.id.sharedListResponseXButton)
        cancelButton.onTap {
            dialog.dismiss()
        }
        val submitButton = dialogView.findViewById<View>(R.id.sharedListResponseSubmitButton)
        submitButton.onTap {
            if (uploadingMedia) {
                Toast.makeText(context, "Please wait for the upload to finish", Toast.LENGTH_SHORT).show()
                return@onTap
            }
            val text = textInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val unit = unitInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val valueText = valueInput.text?.toString()?.trim()
            val numericValue = valueText?.toDoubleOrNull()
            // A checkbox change on its own is a valid response, so ticking the box and submitting
            // with nothing else sends only checked.
            val checkedChanged = checkedBox.isChecked != initialChecked
            if (text == null && unit == null && numericValue == null &&
                pendingPhotoUrl == null && pendingVideoUrl == null && !checkedChanged
            ) {
                Toast.makeText(context, "At least one field is required", Toast.LENGTH_SHORT).show()
                return@onTap
            }
            scope.launch {
                val response = try {
                    // checked is sent only when the box differs from its initial state; otherwise
                    // it is null, so a text-only response carries no checked value.
                    api.addSharedListResponse(
                        itemId,
                        AddSharedListResponseRequest(
                            text = text,
                            numericValue = numericValue,
                            unit = unit,
                            photoUrl = pendingPhotoUrl,
                            photoPublicId = pendingPhotoPublicId,
                            videoUrl = pendingVideoUrl,
                            videoPublicId = pendingVideoPublicId,
                            checked = if (checkedChanged) checkedBox.isChecked else null
                        )
                    )
                } catch (_: Exception) {
                    Toast.makeText(context, "Failed to add response", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                if (!hostFragment.isAdded) return@launch
                if (response.isSuccessful) {
                    // On success onAdded closes the item detail and refreshes the list, as wired
                    // in showItemDetail.
                    dialog.dismiss()
                    onAdded()
                } else {
                    Toast.makeText(context, "Failed to add response", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
    }

    // Wires minus and plus to step the value field by 1, treating empty or unparsable text as 0.
    // An empty field goes to "-1" on minus, "2.5" goes to "3.5" on plus, and "3" goes to "2" on
    // minus, each formatted by formatNumber.
    private fun wireValueStepper(minusButton: TextView, plusButton: TextView, valueInput: EditText) {
        val input = valueInput
        minusButton.onTap {
            val current = input.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0
            input.setText(formatNumber(current - 1))
        }
        plusButton.onTap {
            val current = input.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0
            input.setText(formatNumber(current + 1))
        }
    }

    // One recognizer serves every voice button in the flow, so tapping any button while it listens
    // stops it, even a button other than the one that started it. Otherwise, on a supported device
    // with microphone permission, the button is tinted red and dictation starts from the field's
    // current text, captured once as base.
    private fun wireVoiceButton(button: ImageButton, target: EditText) {
        button.setOnClickListener {
            if (voiceRecognizer.isListening) {
                voiceRecognizer.stop()
                return@setOnClickListener
            }
            if (!ChatVoiceInputRecognizer.isSupported(context)) {
                Toast.makeText(context, "Voice dictation is not available on this device", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            voicePermissionHelper.ensurePermission(hostFragment) {
                val base = target.text?.toString().orEmpty()
                button.setColorFilter(android.graphics.Color.parseColor("#D32F2F"))
                // The first callback writes the recognized text. The second writes it and resets
                // the tint, and the third only resets the tint. The language is the user's own
                // valid code, or null.
                voiceRecognizer.start(
                    { text -> applyVoiceText(target, base, text) },
                    { text ->
                        applyVoiceText(target, base, text)
                        if (hostFragment.isAdded) button.setColorFilter(android.graphics.Color.BLACK)
                    },
                    { if (hostFragment.isAdded) button.setColorFilter(android.graphics.Color.BLACK) },
                    myLanguageCode()
                )
            }
        }
    }

    // Writes base plus the recognized text rather than appending to the field, so repeated
    // callbacks in one session replace the dictated part. Base "Buy " with "milk" gives "Buy
    // milk"; a blank base gives "milk". The cursor is moved to the end.
    private fun applyVoiceText(target: EditText, base: String, recognized: String) {
        if (!hostFragment.isAdded) return
        val combined = if (base.isBlank()) recognized else "${base.trimEnd()} $recognized"
        target.setText(combined)
        target.setSelection(combined.length)
    }

    // These registrations run while the flow is constructed, because registerForActivityResult
    // must be called before the host fragment has been created and throws if called later.
    private val pickPhotoLauncher = hostFragment.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { uploadPickedMedia(it, isVideo = false) }
    }
    private val pickVideoLauncher = hostFragment.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { uploadPickedMedia(it, isVideo = true) }
    }
    // launchCamera keeps the output Uri in pendingCameraPhotoUri, because TakePicture reports only
    // success. It is cleared before uploading, so a later result cannot reuse it.
    private val takePhotoLauncher = hostFragment.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraPhotoUri
        pendingCameraPhotoUri = null
        if (success && uri != null) {
            uploadPickedMedia(uri, isVideo = false)
        }
    }
    // A granted permission goes straight to the camera; a refusal shows a toast only while the
    // fragment is still added.
    private val cameraPermissionLauncher = hostFragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchCamera()
        } else if (hostFragment.isAdded) {
            Toast.makeText(context, "Camera permission is required", Toast.LENGTH_SHORT).show()
        }
    }

    // Handles the microphone request. wireVoiceButton starts dictation only inside
    // ensurePermission, and a refusal shows a toast here.
    private val voicePermissionHelper = AudioPermissionHelper(hostFragment) { granted ->
        if (!granted && hostFragment.isAdded) {
            Toast.makeText(context, "Microphone permission is required to dictate", Toast.LENGTH_SHORT).show()
        }
    }

    // Launches the camera directly when permission is held; otherwise it asks first and lets the
    // permission callback launch it.
    private fun requestCameraAndLaunch() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Creates a JPEG path under cache/images, named with the current time in milliseconds, and
    // shares it through a FileProvider so the camera app can write to it. The authority must match
    // a provider declared as the package name plus ".fileprovider".
    private fun launchCamera() {
        val imagesDir = File(context.cacheDir, "images")
        imagesDir.mkdirs()
        val photoFile = File(imagesDir, "shared_list_${System.currentTimeMillis()}.jpg")
        val outputUri = androidx.core.content.FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            photoFile
        )
        pendingCameraPhotoUri = outputUri
        takePhotoLauncher.launch(outputUri)
    }

    // Called when an add form opens. It clears attachments, the upload flag and the counter, and
    // detaches the old status and preview views. Raising mediaGeneration makes any upload still
    // running for the previous form discard its result when it finishes.
    private fun resetPendingMedia() {
        pendingPhotoUrl = null
        pendingPhotoPublicId = null
        pendingVideoUrl = null
        pendingVideoPublicId = null
        uploadingMedia = false
        activeUploads = 0
        mediaGeneration++
        mediaStatusView = null
        mediaPreviewView = null
    }

    // Uploads one picked or captured file and records its URL for the open form. Several uploads
    // may run at once. Picking two photos quickly, for example, sets activeUploads to 2, then 1
    // with submit still blocked, then 0. The photo whose upload finishes last becomes the pending
    // photo.
    private fun uploadPickedMedia(uri: Uri, isVideo: Boolean) {
        // Captured now, so progress text goes to the form that started the upload.
        val statusView = mediaStatusView
        // A result that arrives after another dialog has opened is dropped.
        val generation = mediaGeneration
        uploadingMedia = true
        activeUploads++
        statusView?.visibility = View.VISIBLE
        statusView?.text = if (isVideo) "Uploading video…" else "Uploading photo…"
        scope.launch {
            val response = runCatching {
                // The temp file lives in the cache directory and is deleted in the finally block,
                // whether the upload succeeds or throws.
                val tempFile = File.createTempFile("shared_list_media", null, context.cacheDir)
                try {
                    val mimeType = if (isVideo) {
                        withContext(Dispatchers.IO) {
                            context.contentResolver.openInputStream(uri)?.use { input ->
                                tempFile.outputStream().use { output -> input.copyTo(output) }
                            }
                        }
                        context.contentResolver.getType(uri) ?: "video/*"
                    } else {
                        // Shrink the shared-list photo before uploading so uploads stay small.
                        val jpeg = kotlinx.coroutines.withContext(Dispatchers.Default) {
                            resizeImageToJpeg(
                                uri,
                                maxWidth = MAX_IMAGE_WIDTH,
                                maxHeight = MAX_IMAGE_HEIGHT
                            )
                        } ?: throw java.io.IOException("Could not decode the picked image")
                        tempFile.outputStream().use { it.write(jpeg) }
                        "image/jpeg"
                    }
                    // The file is sent as the multipart field "file", named after the temp file.
                    val requestBody = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("file", tempFile.name, requestBody)
                    api.uploadSharedListMedia(part)
                } finally {
                    tempFile.delete()
                }
            }.getOrNull()
            // A newer form has reset the shared state, so this result and its counter decrement
            // are dropped; skipping the decrement keeps the new form's own count accurate.
            if (generation != mediaGeneration) return@launch
            // Cleared on success and failure alike once the last upload of this dialog ends, so
            // submit is unblocked either way.
            activeUploads--
            uploadingMedia = activeUploads > 0
            if (!hostFragment.isAdded) return@launch
            if (response != null && response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (isVideo) {
                    // Only the fields of the uploaded kind are replaced, so a photo and a video
                    // can go out with the same submit.
                    pendingVideoUrl = body.url
                    pendingVideoPublicId = body.publicId
                } else {
                    pendingPhotoUrl = body.url
                    pendingPhotoPublicId = body.publicId
                    // The preview decodes the original picked image, not the uploaded JPEG, and
                    // rotates it by its EXIF angle. It shows only if decoding succeeds and the
                    // form's preview view is still set.
                    mediaPreviewView?.let { preview ->
                        val rotated = runCatching {
                            context.contentResolver.openInputStream(uri)?.use { stream ->
                                BitmapFactory.decodeStream(stream)
                            }
                        }.getOrNull()?.let { bitmap ->
                            ImageOrientationUtils.rotateIfNeeded(
                                bitmap,
                                ImageOrientationUtils.exifRotationDegrees(context, uri)
                            )
                        }
                        if (hostFragment.isAdded && rotated != null) {
                            preview.setImageBitmap(rotated)
                            preview.visibility = View.VISIBLE
                        }
                    }
                }
                // Sums up everything attached so far: "Photo attached", "Video attached", or both
                // joined as "Photo attached · Video attached".
                statusView?.text = listOfNotNull(
                    if (pendingPhotoUrl != null) "Photo attached" else null,
                    if (pendingVideoUrl != null) "Video attached" else null
                ).joinToString(" · ")
            } else {
                // A failed upload leaves any earlier attachment of the same kind in place.
                statusView?.text = "Upload failed"
                Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Downscales a picked image to fit within maxWidth×maxHeight via a
     * subsampled decode plus a final scale, bakes the EXIF rotation in and
     * returns it as JPEG bytes.
     */
    internal fun resizeImageToJpeg(uri: Uri, maxWidth: Int, maxHeight: Int): ByteArray? {
        // Reads the image twice: a bounds-only decode for the size, then a subsampled decode. For
        // a 4000×3000 image and a 400×300 box, halving gives 2000×1500, 1000×750 and 500×375,
        // which all stay within the test, while 250×187 does not; so sample is 8, and the 500×375
        // bitmap then scales by 0.8 to 400×300.
        val resolver = context.contentResolver
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsStream = resolver.openInputStream(uri) ?: return null
        boundsStream.use { stream ->
            android.graphics.BitmapFactory.decodeStream(stream, null, bounds)
        }
        // A zero size means the stream could not be decoded as an image. The null returned here
        // makes the caller throw, which ends as an upload failure.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Both dimensions must stay at or above the box after halving, so subsampling alone never
        // shrinks the image below the box. A 3000×4000 portrait stops at sample 4, because 3000/8
        // = 375 is below 400.
        while ((bounds.outWidth / (sample * 2)) >= maxWidth &&
            (bounds.outHeight / (sample * 2)) >= maxHeight
        ) sample *= 2

        val bitmap = resolver.openInputStream(uri)?.use { stream ->
            android.graphics.BitmapFactory.decodeStream(
                stream, null,
                android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
            )
        } ?: return null

        // The scale is capped at 1, so small images are never enlarged. For the 750×1000 portrait
        // decode it is min(0.533, 0.3, 1) = 0.3, giving 225×300.
        val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height, 1f)
        val scaled = if (scale < 1f) {
            // coerceAtLeast(1) keeps very thin images from scaling to a zero dimension. The
            // unscaled bitmap is recycled only when a new one was created.
            android.graphics.Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            ).also { if (it != bitmap) bitmap.recycle() }
        } else bitmap

        // Rotation comes after scaling, so the 400×300 box applies to the stored orientation: a
        // sideways-stored photo with a 90° EXIF angle ends up 300×400.
        val oriented = ImageOrientationUtils.rotateIfNeeded(
            scaled,
            ImageOrientationUtils.exifRotationDegrees(context, uri)
        )
        val out = java.io.ByteArrayOutputStream()
        // JPEG quality 85. The bitmap is recycled after compress has already written the bytes
        // into the stream.
        oriented.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
        oriented.recycle()
        return out.toByteArray()
    }

    // --- Helpers ---

    /** Control event payload sent when a shared list is updated. */
    private data class SharedListUpdatedEvent(
        val listId: String,
        val chatId: String
    )

    // Whole numbers print without a decimal part: 3.0 gives "3" and 2.5 gives "2.5". Values beyond
    // the Long range fail the test because toLong saturates, so 1e20 prints "1.0E20"; NaN prints
    // "NaN".
    private fun formatNumber(value: Double): String =
        if (value == value.toLong().toDouble()) {
            value.toLong().toString()
        } else {
            value.toString()
        }

    // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
    // calls.
    private fun isoFormat(): SimpleDateFormat {
        // Naive "yyyy-MM-dd'T'HH:mm:ss" in UTC, without a zone suffix.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    // Day, month and year for the deadline button. Unlike isoFormat, it uses the device time zone,
    // so it shows the day that was picked.
    private fun displayDateFormat(): SimpleDateFormat =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    // Releases the shared voice recognizer. Because it is lazy, calling this when no dictation
    // happened creates the recognizer only to destroy it.
    fun destroy() {
        voiceRecognizer.destroy()
    }

    // Accepts any string whose first 19 characters have the UTC form that isoFormat writes, so
    // fractional seconds or a zone suffix are cut off. "…T14:05:09.123Z" is read as 14:05:09 UTC
    // and shown as 16:05 plus the date on a device two hours ahead of UTC. Blank, null or
    // unparsable input gives an empty string.
    private fun formatDisplayDate(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            val source = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // This return leaves formatDisplayDate itself, because runCatching is inline, so a
            // null parse result also yields an empty string.
            val date = source.parse(iso.take(19)) ?: return ""
            val display = SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }
            display.format(date)
        }.getOrDefault("")
    }

    // Bounding box for photos that resizeImageToJpeg re-encodes before upload; images smaller than
    // it keep their size.
    companion object {
        // Cap for picked photos on shared-list cards.
        private const val MAX_IMAGE_WIDTH = 400
        private const val MAX_IMAGE_HEIGHT = 300
    }
}
