/*
 * Loads circular avatars into image views and builds two popups that list call-history entries
 * with their totals. Each avatar load runs as a coroutine recorded per view in a shared map, so a
 * newer request for the same view cancels the older one. Both popups inflate the same dialog
 * layout, show it straight away, and then fill a ListAdapter from a network call. The history
 * popup can also show a Room cache first and writes the network result back to that cache. A flag
 * shared by its two coroutines keeps the cached list from replacing a list that already came from
 * the network.
 */
package com.dravelix.app.ui.common

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.data.local.toEntity
import com.dravelix.app.data.local.toEntry
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.CallHistoryEntry
import com.dravelix.app.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared UI helpers: circular avatar loading and the call-history / invitation
 * statistics popups with their RecyclerView adapter.
 */
object ContactUiUtils {

    /**
     * Holds at most one load job per ImageView. The keys are weak, so a view that is no longer
     * referenced drops its entry without explicit cleanup.
     */
    private val avatarJobs = java.util.WeakHashMap<ImageView, Job>()

    /**
     * Formats whole minutes and zero-padded seconds, so 125 seconds becomes "2:05" and 59 seconds
     * becomes "0:59".
     */
    private fun formatMinutesSeconds(totalSeconds: Int): String =
        String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60)

    /**
     * Rows count as the same item when their ids match, and they are rebound only when equals
     * reports a difference.
     */
    private object CallHistoryDiffCallback : DiffUtil.ItemCallback<CallHistoryEntry>() {
        override fun areItemsTheSame(
            oldItem: CallHistoryEntry,
            newItem: CallHistoryEntry
        ): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(
            oldItem: CallHistoryEntry,
            newItem: CallHistoryEntry
        ): Boolean = oldItem == newItem
    }

    class CallHistoryAdapter :
        ListAdapter<CallHistoryEntry, CallHistoryAdapter.ViewHolder>(CallHistoryDiffCallback) {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val dateText: TextView = itemView.findViewById(R.id.historyDate)
            val detailsText: TextView = itemView.findViewById(R.id.historyDetails)
            val protocolText: TextView = itemView.findViewById(R.id.historyProtocol)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.call_history_item, parent, false)
            )

        /**
         * Missing fields fall back to placeholder text. For example, a null status with 125 s of
         * duration and 30 s translated renders "? - duration 2:05 (translated 0:30)". A zero
         * translation time drops the parenthetical.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = getItem(position)
            holder.dateText.text = entry.startedAt ?: "Unknown time"
            val duration = formatMinutesSeconds(entry.durationSeconds)
            val translated = if (entry.translationDurationSeconds > 0) {
                " (translated ${formatMinutesSeconds(entry.translationDurationSeconds)})"
            } else ""
            holder.detailsText.text =
                "${entry.finalStatus ?: "?"} - duration $duration$translated"
            holder.protocolText.text = entry.connectionProtocol ?: "N/A"
        }
    }

    /**
     * Load [avatarPath] into [imageView], rounded to a circle (no-op when empty).
     *
     * [isAdded] guards against the fragment's view being gone once the load completes.
     */
    fun loadAvatarInto(
        scope: CoroutineScope,
        resources: Resources,
        isAdded: () -> Boolean,
        imageView: ImageView,
        avatarPath: String?
    ) {
        // Clears the old image and cancels any pending load first, so a reused view never keeps
        // showing a previous avatar, even when the new path is blank.
        imageView.setImageDrawable(null)
        avatarJobs.remove(imageView)?.cancel()
        if (avatarPath.isNullOrBlank()) return
        // Trailing slashes are stripped from the base URL, so a base ending in "/" and a path
        // starting with "/" join with a single slash.
        loadCircularImage(
            scope, resources, isAdded, imageView,
            RetrofitClient.baseUrl().trimEnd('/') + avatarPath
        )
    }

    /**
     * Resolve [absoluteUrl] through [ImageCache] and render it as a circle.
     * [absoluteUrl] is a full URL; [loadAvatarInto] builds it from a relative path.
     */
    fun loadCircularImage(
        scope: CoroutineScope,
        resources: Resources,
        isAdded: () -> Boolean,
        imageView: ImageView,
        absoluteUrl: String
    ) {
        // Cancels the earlier job for this view so that only the most recent URL can set the
        // image.
        avatarJobs[imageView]?.cancel()
        avatarJobs[imageView] = scope.launch {
            try {
                val bitmap = ImageCache.load(imageView.context, absoluteUrl)
                // Checked after the suspending load. A job that was cancelled meanwhile, a
                // detached fragment or a null bitmap all leave the view blank.
                if (isActive && isAdded() && bitmap != null) {
                    imageView.setImageDrawable(
                        RoundedBitmapDrawableFactory.create(resources, bitmap).apply {
                            isCircular = true
                        }
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Sums the full durations and the translated durations separately. Entries of 60 s and 65 s
     * with 30 s translated give "Total: 2:05 · Translated: 0:30".
     */
    private fun formatTotals(history: List<CallHistoryEntry>): String {
        val totalSeconds = history.sumOf { it.durationSeconds }
        val translatedSeconds = history.sumOf { it.translationDurationSeconds }
        return "Total: ${formatMinutesSeconds(totalSeconds)}" +
            " \u00B7 Translated: ${formatMinutesSeconds(translatedSeconds)}"
    }

    /**
     * An empty list clears the adapter and shows the "No calls yet" status. A non-empty list hides
     * the status line before submitting.
     */
    private fun renderCallHistory(
        adapter: CallHistoryAdapter,
        statusText: TextView,
        history: List<CallHistoryEntry>
    ) {
        if (history.isEmpty()) {
            adapter.submitList(emptyList())
            showStatusMessage(statusText, "No calls yet")
        } else {
            statusText.visibility = View.GONE
            adapter.submitList(history)
        }
    }

    private fun showStatusMessage(statusText: TextView, message: String) {
        statusText.text = message
        statusText.visibility = View.VISIBLE
    }

    /**
     * Show an invitation's statistics, loaded from the server and keyed by
     * invitation id.
     */
    fun showInvitationStatsDialog(
        context: Context,
        scope: CoroutineScope,
        api: ApiService,
        invitationId: String,
        title: String
    ) {
        // Inflated with no parent; the dialog supplies the container through setView.
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_call_history, null)
        val titleText = dialogView.findViewById<TextView>(R.id.callHistoryTitle)
        val totalsText = dialogView.findViewById<TextView>(R.id.callHistoryTotals)
        val historyList = dialogView.findViewById<RecyclerView>(R.id.callHistoryList)
        val statusText = dialogView.findViewById<TextView>(R.id.callHistoryStatusText)

        titleText.text = title

        val adapter = CallHistoryAdapter()
        historyList.layoutManager = LinearLayoutManager(context)
        historyList.adapter = adapter

        // A null listener on the Close button still dismisses the dialog, which is the AlertDialog
        // default.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setPositiveButton("Close", null)
            .create()
        dialog.show()
        capWidthToAppColumn(dialog, context)

        // A success with a null body is treated as an empty list. A failed response or an
        // exception only sets the status text and leaves the totals blank.
        scope.launch {
            try {
                val response = api.getInvitationStats(invitationId)
                if (response.isSuccessful) {
                    val history = response.body() ?: emptyList()
                    totalsText.text = formatTotals(history)
                    renderCallHistory(adapter, statusText, history)
                } else {
                    showStatusMessage(statusText, "Could not load statistics")
                }
            } catch (e: Exception) {
                showStatusMessage(statusText, "Error: ${e.message}")
            }
        }
    }

    /**
     * Show the history popup.
     *
     * When [ownerUserId] is supplied the dialog renders from the local Room cache first
     * and then refreshes from the network, storing the fresh list back in the cache.
     */
    fun showCallHistoryDialog(
        context: Context,
        scope: CoroutineScope,
        api: ApiService,
        peerId: String,
        peerName: String,
        ownerUserId: String? = null
    ) {
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_call_history, null)
        val titleText = dialogView.findViewById<TextView>(R.id.callHistoryTitle)
        val totalsText = dialogView.findViewById<TextView>(R.id.callHistoryTotals)
        val historyList = dialogView.findViewById<RecyclerView>(R.id.callHistoryList)
        val statusText = dialogView.findViewById<TextView>(R.id.callHistoryStatusText)

        titleText.text = "History with $peerName"

        val adapter = CallHistoryAdapter()
        historyList.layoutManager = LinearLayoutManager(context)
        historyList.adapter = adapter

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setPositiveButton("Close", null)
            .create()
        dialog.show()
        capWidthToAppColumn(dialog, context)

        val dao = AppDatabase.getInstance(context).callHistoryDao()
        // Shared by the cache coroutine and the network coroutine. Once the network list has
        // rendered, a cache read that finishes later is discarded.
        var networkRendered = false

        // Instant render from the cache, then refresh from the network.
        if (ownerUserId != null) {
            // Reads the cache on the IO dispatcher and then switches back to render. This step
            // runs only when an owner id is given, because cache rows are keyed by owner and peer.
            scope.launch {
                val cached = withContext(Dispatchers.IO) {
                    dao.forPeer(ownerUserId, peerId).map { it.toEntry() }
                }
                // An empty cache renders nothing, so "No calls yet" is not flashed before the
                // network answers.
                if (cached.isNotEmpty() && !networkRendered) {
                    totalsText.text = formatTotals(cached)
                    renderCallHistory(adapter, statusText, cached)
                }
            }
        }

        scope.launch {
            try {
                val response = api.getCallHistory(peerId)
                if (response.isSuccessful) {
                    val history = response.body() ?: emptyList()
                    // Set before rendering, so a cache read that has not finished yet sees the
                    // flag and skips its render.
                    networkRendered = true
                    totalsText.text = formatTotals(history)
                    renderCallHistory(adapter, statusText, history)

                    // Replaces this owner and peer's cached rows with the fresh list. runCatching
                    // keeps a database failure from reaching the catch below, which would
                    // overwrite a list that is already shown.
                    if (ownerUserId != null) {
                        withContext(Dispatchers.IO) {
                            runCatching {
                                dao.replaceForPeer(
                                    ownerUserId, peerId,
                                    history.map { it.toEntity(ownerUserId, peerId) }
                                )
                            }
                        }
                    }
                } else if (adapter.itemCount == 0) {
                    // Shown only when nothing is displayed, so on failure a list rendered from the
                    // cache stays visible instead of an error.
                    showStatusMessage(statusText, "Could not load history")
                }
            } catch (e: Exception) {
                // The same rule applies to exceptions: cached rows remain on screen, and the
                // message appears only over an empty list.
                if (adapter.itemCount == 0) {
                    showStatusMessage(statusText, "Error: ${e.message}")
                }
            }
        }
    }
}
