/*
 * Wraps one email string in a class that kotlinx.serialization can encode and decode.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ResendOtpReq(val email: String)
