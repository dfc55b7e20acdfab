/*
 * Holds two required string fields, code and label, for kotlinx serialization.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class IntentionOut(
    val code: String,
    val label: String,
)
