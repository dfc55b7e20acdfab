/*
 * Decodes a status, match score and message, each of which is null when missing from the input.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SelfieVerifyResult(
    val status: String? = null,
    val match_score: Double? = null,
    val message: String? = null
)
