/*
 * Serializable body wrapping a single user_id string, encoded under that exact key.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable data class IgnoreIn(val user_id: String)
