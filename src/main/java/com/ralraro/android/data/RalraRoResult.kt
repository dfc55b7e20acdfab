/*
 * Three nullable fields default to null, so any missing key decodes as null.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RalraRoResult(
    val date: String? = null,
    val match_score: Double? = null,
    val active: Boolean? = null
)
