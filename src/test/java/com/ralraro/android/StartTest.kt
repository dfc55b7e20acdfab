package com.ralraro.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: a fresh install opens through the lock screen to the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun freshInstallReachesSignIn() = runApp {
        await("Welcome"); await("Email"); await("Password"); await("Log in")
        screenshot("start")
    }
}
