/*
 * Serializable sign-in settings: a Google single sign-on switch and its client ID, off by default.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthConfig(
    val google_sso_enabled: Boolean = false,
    val google_client_id: String = ""
)
