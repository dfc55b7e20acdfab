/*
 * Carries a list of image strings in a serializable class, with no size limit.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SelfieVerifyReq(
    val images: List<String>
)
