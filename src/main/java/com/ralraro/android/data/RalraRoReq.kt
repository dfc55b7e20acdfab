/*
 * Serializable wrapper for one required image string; decoding fails if it is absent.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RalraRoReq(
    val image: String
)
