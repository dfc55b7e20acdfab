/*
 * Holds one user profile as a serializable record in which every field has a default, so decoding
 * data that lacks any key still yields a complete object.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

/**
 * Numeric rating fields are non-null: rating_pct starts at 50.0, and the good, bad and connection
 * counts start at 0. The links list needs SocialLinkIn to be serializable too.
 */
@Serializable
data class Profile(
    val id: String = "",
    val name: String? = null,
    val email: String? = null,
    val age: Int? = null,
    val gender: String? = null,
    val language: String? = null,
    val location: String? = null,
    val intention: String? = null,
    val about: String? = null,
    val score: Int? = null,
    val rating_pct: Double = 50.0,
    val good_ratings: Int = 0,
    val bad_ratings: Int = 0,
    val connections_count: Int = 0,
    val state: String? = null,
    val photo_uri: String? = null,
    val links: List<SocialLinkIn> = emptyList(),
    val distance_km: Double? = null,
    val break_days: Int? = null
)
