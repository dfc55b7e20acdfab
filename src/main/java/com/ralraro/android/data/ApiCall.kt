package com.ralraro.android.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * Run an API call and surface a FRIENDLY message instead of raw exceptions
 * ("HTTP 500", stack traces) or the site's HTML error page. Use it for any
 * call whose error the user will actually see:
 *
 *     runCatching { apiCall { api.friends() } }
 *         .onSuccess { ... }
 *         .onFailure { err = it.message }
 */
suspend fun <T> apiCall(block: suspend () -> T): T = try {
    block()
} catch (e: HttpException) {
    // Pull the server's `detail` if the body is JSON ({"detail": "..."}).
    val detail = try {
        // A non-JSON body, such as an HTML error page, fails parsing and falls back to the status
        // message.
        val raw = e.response()?.errorBody()?.string()
        if (raw.isNullOrBlank()) null
        else Net.json.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
    } catch (_: Exception) { null }

    // A server detail wins over the status text, e.g. a 404 with {"detail": "User not found"}
    // shows that text.
    throw ApiException(detail ?: when (e.code()) {
        400       -> "Please check your details and try again."
        401       -> "Your session has expired. Please log in again."
        403       -> "You can't do that right now."
        404       -> "We couldn't find what you were looking for."
        409       -> "That conflicts with the current state. Please refresh and try again."
        429       -> "You're doing that too quickly — please wait a moment."
        in 500..599 -> "Our servers had a hiccup. Please try again shortly."
        else      -> "Something went wrong. Please try again."
    }, e.code())
} catch (e: ApiException) {
    // Without this, the final catch would replace an already friendly message.
    throw e   // already friendly
} catch (e: CancellationException) {
    // The caller went away (e.g. its screen closed): not an error to show.
    throw e
} catch (e: UnknownHostException) {
    // UnknownHost and SocketTimeout are IOExceptions, so they must be caught before the general
    // IOException.
    throw ApiException("Can't reach the server. Check your internet connection.")
} catch (e: SocketTimeoutException) {
    throw ApiException("The server is taking too long to respond. Please try again.")
} catch (e: IOException) {
    throw ApiException("Network problem. Check your connection and try again.")
} catch (e: Exception) {
    throw ApiException("Something went wrong. Please try again.")
}
