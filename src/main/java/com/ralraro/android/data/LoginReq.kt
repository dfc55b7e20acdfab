/*
 * Serializable login payload: email and device_code are required, while password and google_token
 * default to null when omitted.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(
    val email: String,
    val password: String? = null,
    val google_token: String? = null,
    val device_code: String
)
