package com.ralraro.android.data

import kotlinx.serialization.Serializable

/** Settings input; currently only the selfie-visibility flag. */
@Serializable
data class SettingsIn(val selfie_visible_to_connections: Boolean? = null)
