/*
 * Two start-up runs through runApp. With a secure keyguard the stub BiometricManager reports
 * success, so the app shows a lock prompt. The stub exposes that prompt through
 * BiometricPrompt.showing, and the test answers it.
 */
package com.ralraro.android

import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: a fresh install opens through the lock screen to the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun freshInstallReachesSignIn() = runApp {
        await("Welcome"); await("Email"); await("Password"); await("Log in")
        // The image goes to target/screens/start.png.
        screenshot("start")
    }

    @Test fun secureDeviceAsksTheLockThenShowsTheApp() = runApp(secureDevice = true) {
        await("Confirm it's you")
        val prompt = BiometricPrompt.showing!!
        assertEquals("Unlock RalraRo", prompt.info.title)
        assertTrue(onAllNodes(hasText("Welcome")).fetchSemanticsNodes().isEmpty())
        // succeed() runs the success callback on the prompt's executor, and the looper idling in
        // await then lets the app show.
        prompt.succeed()
        await("Welcome")
    }
}
