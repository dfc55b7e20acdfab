package com.ralraro.android.data

import kotlinx.serialization.Serializable

/** A request sent to another user, with the recipient's preview and the request's status. */
@Serializable
data class SentReq(
    val id: String,
    val recipient: Preview = Preview(),
    val status: String = "pending",
    val decision_comment: String? = null,
    val created_at: String? = null,
)
