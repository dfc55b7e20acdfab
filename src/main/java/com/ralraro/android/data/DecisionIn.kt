/*
 * Serializable holder for one required comment string, with no default value.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class DecisionIn(
    val comment: String
)
