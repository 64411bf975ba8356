/*
 * Keeps an HTTP connection open to the call stream and turns its server-sent-event lines into
 * (event name, data) pairs passed to onEvent. start runs one IO coroutine that connects, reads
 * until the stream ends, then waits 2 s and reconnects. stop cancels the open call and the scope.
 * onConnectionStateChanged gets true after a successful response and false when a connection ends
 * or fails.
 */
package com.dravelix.app.network

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class CallEventStream(
  private val baseUrl: String,
  private val token: String,
  private val onConnectionStateChanged: ((Boolean) -> Unit)? = null,
  private val onEvent: (eventName: String, payload: String) -> Unit
) {
  /**
   * A read timeout of 0 means none, so a quiet stream is not closed between events.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(3, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .pingInterval(15, TimeUnit.SECONDS)
    .build()

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var job: Job? = null
  /**
   * Volatile because stop reads this on the caller's thread while the loop writes it on an IO
   * thread.
   */
  @Volatile private var currentCall: Call? = null

  fun start() {
    // Repeat calls do nothing while the loop runs. After stop the scope is cancelled, so a later
    // start launches nothing.
    if (job?.isActive == true) {
      return
    }
    job = scope.launch {
      while (isActive) {
        val attemptStart = System.currentTimeMillis()
        try {
          val request = Request.Builder()
            .url(
              baseUrl.trimEnd('/') +
                "/api/call/stream?token=$token&clientId=${ClientIdentity.id}"
            )
            .build()
          val call = client.newCall(request)
          currentCall = call
          call.execute().use { response ->
            val elapsedMs = System.currentTimeMillis() - attemptStart
            Log.i("CallEventStream", "connect attempt took ${elapsedMs}ms - HTTP ${response.code}")
            // On a non-2xx response it waits 2 s here plus 2 s at the end of the loop, so 4 s pass
            // before the next attempt.
            if (!response.isSuccessful) {
              delay(2_000)
              return@use
            }
            val body = response.body ?: return@use

            onConnectionStateChanged?.invoke(true)

            try {
              BufferedReader(InputStreamReader(body.byteStream())).use { streamReader ->
                var eventName = ""
                var dataPayload = ""
                // A blank line ends an event, and only the last data line is kept. For example,
                // "event: ring", "data: x", "" gives onEvent("ring", "x"). An event with no event
                // line is dropped.
                while (isActive) {
                  // A null line means the server closed the stream. The finally block then reports
                  // false and the outer loop reconnects.
                  val line = streamReader.readLine() ?: break
                  when {
                    line.startsWith("event:") -> {
                      eventName = line.removePrefix("event:").trim()
                    }
                    line.startsWith("data:") -> {
                      dataPayload = line.removePrefix("data:").trim()
                    }
                    line.isBlank() -> {
                      if (eventName.isNotBlank()) {
                        onEvent(eventName, dataPayload)
                      }
                      eventName = ""
                      dataPayload = ""
                    }
                  }
                }
              }
            } finally {
              // This runs even if reading throws. In that case the catch reports false a second
              // time.
              onConnectionStateChanged?.invoke(false)
            }
          }
        } catch (error: Exception) {
          val elapsedMs = System.currentTimeMillis() - attemptStart
          Log.w(
            "CallEventStream",
            "connect attempt failed after ${elapsedMs}ms: ${error.javaClass.simpleName}: ${error.message}"
          )
          onConnectionStateChanged?.invoke(false)
        }
        // The back-off between attempts stays a fixed 2 s and does not grow.
        delay(2_000)
      }
    }
  }

  fun stop() {
    // The call is cancelled first because a blocking readLine does not react to coroutine
    // cancellation alone.
    currentCall?.cancel()
    currentCall = null
    job?.cancel()
    job = null
    scope.cancel()
  }
}
