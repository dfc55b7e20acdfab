package com.ralraro.android.data

import kotlinx.serialization.Serializable

/**
 * A missing incoming field becomes an empty list, so callers need no null check.
 */
@Serializable data class RequestsResp(
    // Defaults let responses that omit these fields still parse.
    val incoming: List<IncomingReq> = emptyList(),
    val total_pending: Int = 0,
    val visible_limit: Int = 50,
    val hidden_count: Int = 0,
)
