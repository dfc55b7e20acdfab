/*
 * Serializable outcome of a cleanup, reporting the deleted count and the retention period in days.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

/**
 * When decoding input that lacks these fields, they default to 0 deleted and 7 retention days.
 */
@Serializable
data class CleanupResult(val deleted: Int = 0, val retention_days: Int = 7)
