package com.ralraro.android.data

import kotlinx.serialization.Serializable

/** Request body for registering a device. */
@Serializable
data class DeviceRegisterReq(
    val device_code: String,
    val platform: String = "android",
)
