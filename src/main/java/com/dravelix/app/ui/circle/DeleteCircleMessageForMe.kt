/*
 * Requests deletion of one circle message with mode "me"; the caller must check the returned
 * Response.
 */
package com.dravelix.app.ui.circle

import com.dravelix.app.network.CircleMessage
import retrofit2.Response

suspend fun CircleChatFragment.deleteCircleMessageForMe(message: CircleMessage): Response<*> {
  return api.deleteCircleMessage(circleId, message.id, "me")
}
