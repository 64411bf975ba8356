/*
 * Builds message notifications for direct chats and circle group chats, keeping a short rolling
 * history per conversation so each repost shows recent lines in a messaging layout. Both show
 * entry points pass through post, which makes sure the channel exists, appends the line to that
 * conversation's history under a lock, builds an intent into MainActivity with routing extras, and
 * posts under an id derived from the conversation key. Direct chats are keyed by sender id and
 * circles by a "circle:" prefixed id; clear and clearCircle use the same keys to drop history and
 * cancel the notification. playInChatSound plays the same raw sounds without posting anything.
 */
package com.dravelix.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity

object ChatMessageNotifier {
    fun show(context: Context, senderId: String, senderName: String, text: String, hasImage: Boolean) {
        // The sender id itself is the key, so history, request code and notification id are all
        // per sender.
        post(context, senderId, CHAT_MESSAGE_CHANNEL_ID, title = senderName, author = senderName, text, hasImage) { intent ->
            intent.putExtra("extra_open_chat_peer_id", senderId)
            intent.putExtra("extra_open_chat_peer_name", senderName)
        }
    }

    fun showCircle(
        context: Context,
        circleId: String,
        circleName: String,
        senderName: String,
        text: String,
        hasImage: Boolean,
    ) {
        // The "circle:" prefix keeps circle keys apart from sender ids, which share the same
        // history map and id space.
        post(
            context,
            notifKey = "circle:$circleId",
            channelId = CIRCLE_MESSAGE_CHANNEL_ID,
            title = circleName,
            author = senderName,
            text = text,
            hasImage = hasImage,
        ) { intent ->
            intent.putExtra("extra_open_circle_id", circleId)
            intent.putExtra("extra_open_circle_name", circleName)
        }
    }

    /**
     * Guarded by synchronizing on the map itself; an entry stays until clear removes it for that
     * key.
     */
    private val recentLines = HashMap<String, ArrayDeque<String>>()
    private const val MAX_LINES = 5

    private fun post(
        context: Context,
        notifKey: String,
        channelId: String,
        title: String,
        author: String,
        text: String,
        hasImage: Boolean,
        extras: (Intent) -> Unit,
    ) {
        ensureChannel(context, channelId)
        // The fallback text is what gets stored in history, so an image-only message shows the
        // photo label in later reposts too.
        val line = text.ifBlank { if (hasImage) "\uD83D\uDCF7 Photo" else "New message" }
        // The snapshot is taken inside the lock. With MAX_LINES at 5, a sixth message drops the
        // oldest, so the style shows messages 2 to 6.
        val lines = synchronized(recentLines) {
            val deque = recentLines.getOrPut(notifKey) { ArrayDeque() }
            deque.addLast(line)
            while (deque.size > MAX_LINES) deque.removeFirst()
            deque.toList()
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            extras(this)
        }
        // The request code comes from the key, so each conversation gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts the new extras on a reused one.
        val pi = PendingIntent.getActivity(
            context,
            notifKey.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val authorPerson = Person.Builder().setName(author).build()
        val me = Person.Builder().setName("Me").build()
        val style = NotificationCompat.MessagingStyle(me).also {
            // Only text is kept, so every line gets the current time rather than its original
            // arrival time.
            for (l in lines) it.addMessage(l, System.currentTimeMillis(), authorPerson)
        }
        val isCircle = channelId == CIRCLE_MESSAGE_CHANNEL_ID
        // The conversation title and group mode are set only for circles. Direct chats rely on the
        // content title.
        if (isCircle) {
            style.setConversationTitle(title).setGroupConversation(true)
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(if (isCircle) "$author: $line" else line)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri(context, channelId))
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The same key gives the same id, so a new message replaces the conversation's
        // notification instead of adding another.
        context.getSystemService(NotificationManager::class.java)
            ?.notify(notificationId(notifKey), notification)
    }

    /** Plays the chat or group message sound directly, without a notification. */
    fun playInChatSound(context: Context, isCircle: Boolean) {
        val resId = if (isCircle) R.raw.chat_message_group else R.raw.chat_message_private
        try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            // use closes the asset descriptor once setDataSource returns.
            context.resources.openRawResourceFd(resId)?.use { fd ->
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            // Both listeners release the player, so a sound that finishes or fails frees its
            // MediaPlayer.
            mp.setOnCompletionListener { runCatching { it.release() } }
            mp.setOnErrorListener { player, _, _ ->
                runCatching { player.release() }
                true
            }
            // prepare runs synchronously on the calling thread before playback starts.
            mp.prepare()
            mp.start()
        } catch (_: Throwable) {
        }
    }

    fun clearCircle(context: Context, circleId: String) {
        clear(context, "circle:$circleId")
    }

    /**
     * This takes the raw key: a sender id here, or the prefixed key passed by clearCircle.
     */
    fun clear(context: Context, senderId: String) {
        synchronized(recentLines) { recentLines.remove(senderId) }
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(notificationId(senderId))
    }

    /**
     * Only the low 20 bits of the hash are kept, so ids fall between 7000 and 7000 + 1048575; keys
     * whose hashes share those bits share an id.
     */
    private fun notificationId(senderId: String): Int =
        7000 + (senderId.hashCode() and 0xFFFFF)

    private fun soundUri(context: Context, channelId: String): Uri {
        val resId = if (channelId == CIRCLE_MESSAGE_CHANNEL_ID) {
            R.raw.chat_message_group
        } else {
            R.raw.chat_message_private
        }
        return Uri.parse("android.resource://${context.packageName}/$resId")
    }

    private fun ensureChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel returns here, so the settings and deletions below run only when the
        // channel is first created.
        if (nm.getNotificationChannel(channelId) != null) return
        val isCircle = channelId == CIRCLE_MESSAGE_CHANNEL_ID
        val channel = NotificationChannel(
            channelId,
            if (isCircle) "Group messages" else "Messages",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = if (isCircle) "New group chat messages" else "New chat messages"
            enableVibration(true)
            setSound(
                soundUri(context, channelId),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        nm.createNotificationChannel(channel)
        // Remove superseded message channels.
        if (isCircle) {
            nm.deleteNotificationChannel("circle_messages_v1")
        } else {
            nm.deleteNotificationChannel("chat_messages")
        }
        nm.deleteNotificationChannel("circle_messages_v2")
    }
}
