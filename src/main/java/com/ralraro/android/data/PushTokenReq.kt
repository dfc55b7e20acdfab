/*
 * Pairs a push token with a platform name for serialization.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

/**
 * Platform defaults to android unless passed.
 */
@Serializable
data class PushTokenReq(val token: String, val platform: String = "android")
