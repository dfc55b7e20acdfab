package com.ralraro.android.data

import kotlinx.serialization.Serializable

// ── Generic helpers ───────────────────────────────────────────────────────────
@Serializable
data class SimpleStatus(val status: String? = null)
