/*
 * Serializable record with a required id, plus sender and created_at, whose defaults let decoding
 * succeed when those keys are absent.
 */
package com.ralraro.android.data

import kotlinx.serialization.Serializable

@Serializable data class IncomingReq(val id: String, val sender: Preview = Preview(), val created_at: String? = null)
