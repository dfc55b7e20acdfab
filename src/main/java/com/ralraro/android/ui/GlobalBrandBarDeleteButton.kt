/*
 * Renders a delete-account button and runs the deletion it triggers. A click sets the shared
 * deleting flag, which disables the button and changes its label. It then launches
 * globalBrandBarDelete in the caller's scope, which calls the API, clears the stored token and
 * connection counters, resets both flags and navigates to auth.
 */
package com.ralraro.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.ralraro.android.data.NotificationCenter
import com.ralraro.android.data.TokenStore
import com.ralraro.android.data.apiCall
import com.ralraro.android.ui.theme.danger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun GlobalBrandBarDeleteButton(
    scope: CoroutineScope,
    toast: (String) -> Unit,
    nav: NavHostController,
    deleting: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember<() -> Unit>(scope, toast, nav) {
            {
                // Disable the button while the delete runs in the background
                deleting.value = true
                scope.launch {
                    globalBrandBarDelete(toast, nav, deleting, showDelete)
                }
            }
        },
        enabled = !deleting.value,
        content = {
            GlobalBrandBarDeleteLabel(deleting = deleting)
        })
}

/** Deletes the account, then signs out and returns to "auth". */
internal suspend fun globalBrandBarDelete(
    toast: (String) -> Unit,
    nav: NavHostController,
    deleting: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    // runCatching swallows any API failure, so the sign-out and navigation below still run even if
    // the delete request fails.
    runCatching { apiCall { deleteAccount() } }
    TokenStore.clear()
    NotificationCenter.connections.intValue = 0
    connectionsRefresh.intValue++
    deleting.value = false
    showDelete.value = false
    // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to signed-in
    // screens.
    nav.navigate("auth") { popUpTo(0) { inclusive = true } }
}

@Composable
internal fun GlobalBrandBarDeleteLabel(deleting: MutableState<Boolean>) {
    // Reading deleting.value here recomposes the label whenever the flag flips.
    Text(if (deleting.value) "Deleting…" else "Delete", color = danger)
}
