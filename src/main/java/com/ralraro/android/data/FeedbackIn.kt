package com.ralraro.android.data

import kotlinx.serialization.Serializable

/** Request body for submitting feedback. */
@Serializable
data class FeedbackIn(
    val rating: Int,
    val comments: String? = null,
)
