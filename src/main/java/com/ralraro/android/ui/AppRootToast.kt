package com.ralraro.android.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Exibe a mensagem no snackbar.
 *
 * @param snackbar Host usado para exibir snackbar
 * @param msg Msg
 */
internal suspend fun showToast(snackbar: SnackbarHostState, msg: String) {
    // This suspends until the snackbar is dismissed or times out, so the calling coroutine waits.
    snackbar.showSnackbar(msg)
}
