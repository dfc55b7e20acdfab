/*
 * Serializable access and refresh tokens; token_type becomes "bearer" when absent.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val access_token: String,
    val refresh_token: String,
    val token_type: String = "bearer",
)
