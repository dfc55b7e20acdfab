/*
 * Serializable pair of optional date and image strings, both null when absent.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyItem(
    val date: String? = null,
    val image: String? = null
)
