/*
 * Shows the app's one Compose tree: the stored session loads in the background while the device
 * lock screen is up, and the app root appears only once the unlock callback has fired and loading
 * has finished. The two flags are independent composition state, so unlock and load can finish in
 * either order.
 */
package com.ralraro.android

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.ralraro.android.data.TokenStore
import com.ralraro.android.ui.AppRoot
import com.ralraro.android.ui.LockScreen
import com.ralraro.android.ui.theme.RalraRoTheme

/** The app's one activity: loads the stored session, asks the device lock, then shows the app. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RalraRoTheme {
                var loaded by remember { mutableStateOf(false) }
                var unlocked by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) { TokenStore.load(this@MainActivity); loaded = true }
                when {
                    !unlocked -> LockScreen(this@MainActivity) { unlocked = true }
                    // Unlocked but still loading matches no branch, so nothing is drawn until
                    // loaded turns true.
                    loaded -> AppRoot()
                }
            }
        }
    }
}
