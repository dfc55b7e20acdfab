/*
 * Serializable body that carries a single refresh token, which is required and has no default.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshReq(val refresh_token: String)
