package com.ralraro.android.data

import kotlinx.serialization.Serializable

// ── Settings ──────────────────────────────────────────────────────────────────
@Serializable
data class SettingsResp(
    val selfie_visible_to_connections: Boolean = false
)
