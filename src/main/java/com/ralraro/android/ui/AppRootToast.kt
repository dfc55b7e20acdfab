package com.ralraro.android.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Shows the message in the app's snackbar.
 *
 * @param snackbar the snackbar host to show it in
 * @param msg the message
 */
internal suspend fun showToast(snackbar: SnackbarHostState, msg: String) {
    // This suspends until the snackbar is dismissed or times out, so the calling coroutine waits.
    snackbar.showSnackbar(msg)
}
