/*
 * Serializable record of a request id, a status and a remaining-today count that defaults to 0
 * when absent.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionRequestOut(
    val request_id: String,
    val status: String,
    val remaining_requests_today: Int = 0
)
