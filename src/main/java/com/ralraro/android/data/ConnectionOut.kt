/*
 * Serializable connection record in which every field but connection_id takes its default when
 * missing from the data.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionOut(
    val connection_id: String,
    val other_user_id: String = "",
    val other: Preview = Preview(),
    val status: String = "active",
    val i_gave_feedback: Boolean = false
)
