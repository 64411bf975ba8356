/*
 * Sends replacement text for one circle message as an EditMessageRequest and returns the API's raw
 * Response.
 */
package com.dravelix.app.ui.circle

import com.dravelix.app.network.CircleMessage
import com.dravelix.app.network.EditMessageRequest
import retrofit2.Response

suspend fun CircleChatFragment.editCircleMessage(message: CircleMessage, text: String): Response<*> {
  return api.editCircleMessage(circleId, message.id, EditMessageRequest(text))
}
