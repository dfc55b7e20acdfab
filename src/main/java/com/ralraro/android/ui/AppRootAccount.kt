package com.ralraro.android.ui

import com.ralraro.android.data.DeleteAccountReq
import com.ralraro.android.data.DiscoverState
import com.ralraro.android.data.Repository
import com.ralraro.android.push.Push

// Account calls of the brand bar and the gate.

/** Signing out forgets this account's searches and stops pushes to this device; the tokens are cleared by the caller. */
internal suspend fun logout() {
    DiscoverState.reset()
    Push.unregister()
}

internal suspend fun fetchProfile() = Repository.api.myProfile()

internal suspend fun deleteAccount() = Repository.api.deleteAccount(DeleteAccountReq()).also { DiscoverState.reset() }
