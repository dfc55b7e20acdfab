package com.ralraro.android.data

import kotlinx.serialization.Serializable

// === chat ===
@Serializable
data class MessageOut(
    val id: String,
    val sender_id: String = "",
    val mine: Boolean = false,
    val body: String = "",
    val created_at: String? = null,
    val expires_at: String? = null,
)
