/*
 * Serializable registration body; the email is required, while the password may be null and
 * defaults to null.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterReq(val email: String, val password: String? = null)
