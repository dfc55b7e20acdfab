/*
 * Null defaults let kotlinx decoding accept input missing latitude, longitude or text.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationIn(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val text: String? = null,
)
