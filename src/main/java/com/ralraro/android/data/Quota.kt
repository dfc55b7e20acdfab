/*
 * Serializable quota snapshot; fields left out default to zero counts and a connection cap of 10.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class Quota(
    val remaining_requests_today: Int = 0,
    val active_connections: Int = 0,
    val max_active_connections: Int = 10,
)
