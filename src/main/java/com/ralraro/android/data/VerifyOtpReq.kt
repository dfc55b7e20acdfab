/*
 * Serializable request body that pairs an email with a code.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyOtpReq(
    val email: String,
    val code: String,
)
