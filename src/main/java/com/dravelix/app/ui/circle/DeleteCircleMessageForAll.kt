/*
 * Requests deletion of one circle message with mode "all"; the caller must check the returned
 * Response.
 */
package com.dravelix.app.ui.circle

import com.dravelix.app.network.CircleMessage
import retrofit2.Response

suspend fun CircleChatFragment.deleteCircleMessageForAll(message: CircleMessage): Response<*> {
  return api.deleteCircleMessage(circleId, message.id, "all")
}
