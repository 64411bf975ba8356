/*
 * Holds the channel ids used by ChatMessageNotifier; JvmName fixes the Java facade class name.
 */
@file:JvmName("ChatMessageNotifierKt")

package com.dravelix.app.push

const val CHAT_MESSAGE_CHANNEL_ID = "chat_messages_v2"

const val CIRCLE_MESSAGE_CHANNEL_ID = "circle_messages_v3"
