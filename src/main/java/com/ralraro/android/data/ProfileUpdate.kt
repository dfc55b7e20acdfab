/*
 * Holds a partial profile edit that kotlinx.serialization can encode.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a value can be built with only some fields set.
 */
@Serializable
data class ProfileUpdate(
    val name: String? = null, val age: Int? = null, val gender: String? = null,
    val language: String? = null, val intention_code: String? = null,
    val about: String? = null, val links: List<SocialLinkIn>? = null,
)
