package com.ralraro.android.ui

import com.ralraro.android.data.DeleteAccountReq
import com.ralraro.android.data.DiscoverState
import com.ralraro.android.data.Repository
import com.ralraro.android.push.Push

// Account calls of the brand bar and the gate.

/** Signing out forgets this account's searches and stops pushes to this device; the tokens are cleared by the caller. */
internal suspend fun logout() {
    // Reset runs before the network call, so a failed unregister still leaves none of this
    // account's searches behind.
    DiscoverState.reset()
    Push.unregister()
}

internal suspend fun fetchProfile() = Repository.api.myProfile()

/** Forgets this account's searches first: a failed delete signs out all the same. */
internal suspend fun deleteAccount() {
    DiscoverState.reset()
    Repository.api.deleteAccount(DeleteAccountReq())
}
