/*
 * Serializable holder for two user counts; a missing JSON key decodes as 0.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable data class StatsResp(val total_users: Int = 0, val active_users: Int = 0)
