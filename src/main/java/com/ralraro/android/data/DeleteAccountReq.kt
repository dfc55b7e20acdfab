package com.ralraro.android.data

import kotlinx.serialization.Serializable

/** Request body for deleting the account. */
@Serializable
data class DeleteAccountReq(val confirm: Boolean = true)
