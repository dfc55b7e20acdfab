/*
 * Holds a social link: a required url and an optional label.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

/**
 * A missing label decodes as null; a missing url fails decoding.
 */
@Serializable
data class SocialLinkIn(val url: String, val label: String? = null)
