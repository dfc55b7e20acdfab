/*
 * Serializable payload holding only a recipient_id, which has no default, so decoding requires it.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionRequestIn(val recipient_id: String)
