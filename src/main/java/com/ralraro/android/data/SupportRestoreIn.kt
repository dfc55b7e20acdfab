/*
 * Serializable email and reason pair; both keys are required when decoding.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable data class SupportRestoreIn(val email: String, val reason: String)
