/*
 * Defines a record that kotlinx.serialization can encode and decode.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input without a key still decodes: without on_break, it is
 * false and break_days is null.
 */
@Serializable
data class Preview(
    val id: String = "",
    val name: String? = null,
    val photo_uri: String? = null,
    val status: String? = null,
    val on_break: Boolean = false,
    val break_days: Int? = null,
    val disabled: Boolean = false
)
