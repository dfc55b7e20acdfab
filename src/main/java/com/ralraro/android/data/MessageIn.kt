/*
 * Serializable payload that wraps a single message body string.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageIn(val body: String)
