package com.ralraro.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test fun logInRoutesVerifiedPersonHome() = runApp {
        val email = Seed.email("ann")
        Seed.account(email)
        logIn(email)
        await("Verify it's you")
        screenshot("verify")
    }
}
