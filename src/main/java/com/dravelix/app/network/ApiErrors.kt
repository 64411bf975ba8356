/*
 * Extensions on Retrofit responses that parse the error body as JSON and fall back to a given
 * message plus the HTTP code.
 */
package com.dravelix.app.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response

fun Response<*>.extractErrorMessage(fallback: String): String {
    // Any failure, including a non-string error field, becomes null and so selects the fallback.
    return runCatching {
        val raw = errorBody()?.string()
        val parsed = Gson().fromJson(raw, JsonObject::class.java)
        parsed?.get("error")?.asString
    }.getOrNull()
        ?: "$fallback (HTTP ${code()})"
}

fun Response<*>.extractErrorInfo(fallback: String): ApiErrorInfo {
    val parsed = runCatching {
        val raw = errorBody()?.string()
        Gson().fromJson(raw, JsonObject::class.java)
    }.getOrNull()
    // A missing or JSON-null error also falls back, e.g. fallback "Save failed" on a 400 gives
    // "Save failed (HTTP 400)".
    val message = parsed?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "$fallback (HTTP ${code()})"
    val rejectionCode = parsed?.get("code")?.takeIf { !it.isJsonNull }?.asString
    val resent = parsed?.get("resent")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
    return ApiErrorInfo(message = message, code = rejectionCode, resent = resent)
}
