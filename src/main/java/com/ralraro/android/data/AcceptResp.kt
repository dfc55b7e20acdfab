/*
 * Holds the server's reply to accepting a connection request; both fields are optional.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class AcceptResp(val connection_id: String? = null, val status: String? = null)
