/*
 * Serializable list of daily items; absent fields default to seven retention days and an empty
 * list.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyHistory(
    val retention_days: Int = 7,
    val items: List<DailyItem> = emptyList()
)
