/*
 * Serializable request body holding an id_token and a device_code, whose property names are used
 * unchanged as the JSON keys.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable data class GoogleLoginReq(val id_token: String, val device_code: String)
