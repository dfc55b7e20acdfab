/*
 * Robolectric tests of the account flows: registration codes, routing by profile state, Google
 * sign-in, token refresh, log out, taking a break, deletion, push tokens, stored sessions and the
 * loading bar. They also test apiCall's error messages, the single refresh retry and TokenStore's
 * device code directly. UI tests start the app with runApp and poll through helpers that check a
 * wall-clock deadline and idle the main looper. toast freezes Compose's clock so short-lived
 * snackbars can be caught. Server state is arranged with Seed calls and read back from Backend,
 * and system properties switch behaviour only inside withProperty blocks.
 */
package com.ralraro.android

import android.os.Looper
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.*
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.ralraro.android.data.*
import com.ralraro.android.push.PushService
import com.ralraro.backend.Backend
import java.io.IOException
import java.time.Instant
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /** A seeded person logs in and lands on home; returns their email. */
    private fun ComposeUiTest.home(): String {
        // Seed.person's first element is used as a bearer token; the email is read back from
        // profile/me so logIn can type it.
        val email = Seed.field(Seed.call("GET", "profile/me", token = Seed.person("Ann").first), "email")!!
        // Seeing all four tab labels is what counts as having landed on home.
        logIn(email); listOf("Profile", "Discover", "Connections", "Settings").forEach { see(it) }
        return email
    }

    private fun ComposeUiTest.icon(desc: String) { onNodeWithContentDescription(desc).press() }

    /** Waits on the wall clock: Robolectric's paused clock stops waitUntil's own timeout. */
    private fun ComposeUiTest.until(what: String, ok: () -> Boolean) {
        val end = Instant.now().plusSeconds(20)
        // The 2^40 ms limit (about 35 years) disables waitUntil's own timeout, so the Instant
        // check is the real 20 s limit. Idling the main looper on each poll lets posted work run.
        waitUntil(what, 1L shl 40) { check(Instant.now() < end) { "Timed out: $what" }; shadowOf(Looper.getMainLooper()).idle(); ok() }
    }

    /**
     * With shown = false the wait ends only once no node has the text, so it also checks that
     * something disappears.
     */
    private fun ComposeUiTest.see(text: String, sub: Boolean = false, shown: Boolean = true) =
        until(text) { onAllNodes(hasText(text, sub)).fetchSemanticsNodes().isNotEmpty() == shown }

    /** A toast (snackbar) lasts no longer than one idle of the self-advancing clock: hold the clock. */
    private fun ComposeUiTest.toast(text: String, sub: Boolean = false, act: () -> Unit) {
        // waitForIdle settles pending work before the clock is frozen.
        waitForIdle(); mainClock.autoAdvance = false
        // The finally restores auto-advance even when the toast never shows; otherwise later waits
        // in the same test would stall.
        try { act(); see(text, sub) } finally { mainClock.autoAdvance = true }
    }

    /**
     * The property is cleared, not restored, in the finally, so any earlier value is lost and
     * nothing leaks out of the block, even when it throws.
     */
    private inline fun <T> withProperty(name: String, value: String, block: () -> T): T =
        try { System.setProperty(name, value); block() } finally { System.clearProperty(name) }

    @Test fun registerSendsACodeAndTheLatestCodeSignsIn() = runApp {
        val email = Seed.email("reg")
        click("Create an account"); type("Email", email); type("Password (min 8)", "short")
        // A 5-character password is refused with a toast before any code is sent.
        toast("Password must be 8+ chars") { click("Send code") }
        type("Password (min 8)", "-enough"); click("Send code"); see("Enter the 6-digit code sent to $email.")
        // Codes are read straight from the in-process backend, as no inbox exists.
        val first = Backend.lastCode(email)!!
        toast("Code resent") { click("Resend code") }
        val second = Backend.lastCode(email)!!
        assertNotEquals(first, second)
        // After a resend the first code is refused, so only the latest code signs in.
        type("Verification code", first); toast("Invalid or expired code") { click("Verify") }
        // Replacement rather than typing, so the old code is not left in front of the new one.
        onNodeWithText("Verification code").performTextReplacement(second); click("Verify")
        see("Verify it's you")
    }

    @Test fun logInRoutesAPersonHome() = runApp { home(); screenshot("home") }

    /**
     * Each runApp is a fresh app start, so the second and third runs test what the stored session
     * leads to.
     */
    @Test fun signInAndTheGateRouteByProfileState() {
        val email = Seed.email("route")
        val token = Seed.account(email)
        runApp { logIn(email); see("Verify it's you") }
        runApp { see("Verify it's you") }
        // The account is verified behind the app's back, so the next start must route to the
        // profile form instead of the selfie screen.
        Seed.call("POST", "selfie/verify", """{"images":["${Seed.jpeg()}"]}""", token)
        runApp { see("About you"); click("← Back to login"); logIn(email); see("About you") }
    }

    @Test fun googleSignInNeedsADeviceAccountAndTheServersConsent() = runApp {
        // With no device account, Google sign-in fails. With the property set it succeeds, and
        // with the backend's google flag off the button is hidden after log out.
        see("Welcome"); toast("No credentials available") { click("Continue with Google") }
        withProperty("ralraro.google.account", Seed.email("g")) { click("Continue with Google"); see("Verify it's you") }
        withProperty("ralraro.backend.google", "false") { icon("Log out"); see("Welcome"); see("Continue with Google", shown = false) }
    }

    @Test fun anExpiredAccessTokenIsRefreshedAndTheCallGoesThrough() = runApp {
        home()
        // With a 1-second access lifetime, the 1100 ms sleep makes the stored token stale, so
        // loading Settings needs a refresh to succeed.
        withProperty("ralraro.backend.accessTtl", "1") {
            Thread.sleep(1100); click("Settings"); see("Show my daily selfie to connections")
        }
    }

    @Test fun logOutUnregistersPushAndForgetsTheSession() {
        runApp {
            val email = home()
            // Raises the connections count, so the assertion after log out shows that log out
            // resets it to 0.
            NotificationCenter.onEvent("request")
            icon("Log out"); see("Welcome")
            assertEquals(0, NotificationCenter.connections.intValue)
            assertEquals(emptySet<String>(), Backend.pushTokens(email))
        }
        // A fresh start after log out still shows Welcome, so the session was not kept on disk.
        runApp { see("Welcome") }
    }

    @Test fun aBreakSignsOutAndLogInShowsTheBreakNotice() = runApp {
        val email = home()
        // sub = true matches the toast by substring.
        icon("Take a break"); toast("Enjoy your Break", true) { click("Take Break") }; see("Welcome")
        // With the camera allowed, the selfie flow would show its button: the break hides it.
        shadowOf(getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        // Granting the camera first proves that the break notice, not a missing permission, is
        // what hides the selfie button.
        logIn(email); see("You're on a break · 7 days left. You can log in again once it ends.")
        see("📸 Take selfie (1/3)", shown = false); click("← Back to login"); see("Welcome")
    }

    @Test fun deleteAccountSignsOutForGood() = runApp {
        val email = home()
        icon("Delete account"); click("Delete"); see("Welcome")
        // The deleted account's email and password are refused at login.
        toast("Invalid email or password") { logIn(email) }
    }

    @Test fun pushTokenIsRegisteredAndAMessageBumpsTheConnectionsBadge() = runApp {
        val email = home()
        // Logging in registers exactly this device's messaging token with the backend.
        assertEquals(setOf(FirebaseMessaging.getInstance().token.result), Backend.pushTokens(email))
        NotificationCenter.clearConnections()
        // The tab's icon (and its badge) has no semantics: look for the badge's red.
        fun badged() = onNode(hasText("Connections") and hasClickAction()).captureToImage().toPixelMap()
            .run { (0 until width).any { x -> (0 until height).any { y -> this[x, y].run { red > .7f && green < .4f } } } }
        until("no badge") { !badged() }
        // The push arrives through the real service class with type "request", as a server message
        // would.
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to "request")))
        until("badge") { badged() }
        screenshot("badge")
    }

    @Test fun aStoredSessionOpensHomeAndAStaleOneSignIn() {
        runApp { home() }
        runApp { see("Discover") }
        // Deleting the profile server-side leaves the stored token stale, so the next start must
        // fall back to Welcome.
        Seed.call("POST", "profile/delete", "{}", TokenStore.access)
        runApp { see("Welcome") }
        runBlocking { TokenStore.load(getApplication()) }
        // Reloading from storage shows that the stale session was also wiped from disk, not just
        // from memory.
        assertNull(TokenStore.access)
    }

    @Test fun theLoadingBarShowsWhileACallIsInFlight() = runApp {
        val email = Seed.email("slow").also { Seed.account(it) }
        // Holding the backend's lock keeps the login in flight.
        val lock = Backend::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null)!!
        type("Email", email); type("Password", "password1")
        // Inside the block the call is in flight and the loading bar must show; once the lock is
        // released the login completes and the bar goes.
        synchronized(lock) { click("Log in"); see("Fetching the details…"); screenshot("loading") }
        see("Verify it's you"); see("Fetching the details…", shown = false)
    }

    @Test fun apiCallExplainsFailuresByDetailStatusAndNetwork() = runBlocking {
        // Builds the Retrofit exception apiCall would see for an HTTP error with this status and
        // body.
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        // The cases cover a JSON detail taking precedence over the status, then 401, 502 and an
        // unmapped 418, three network exception types, and an ApiException whose message is kept
        // unchanged.
        listOf(
            http(404, """{"detail":"User not found"}""") to "User not found",
            http(401, "") to "Your session has expired. Please log in again.",
            http(502, "<html>Bad gateway</html>") to "Our servers had a hiccup. Please try again shortly.",
            http(418, "{}") to "Something went wrong. Please try again.",
            UnknownHostException() to "Can't reach the server. Check your internet connection.",
            SocketTimeoutException() to "The server is taking too long to respond. Please try again.",
            IOException() to "Network problem. Check your connection and try again.",
            ApiException("kept", 409) to "kept",
        ).forEach { (e, msg) -> assertEquals(msg, runCatching { apiCall<Unit> { throw e } }.exceptionOrNull()?.message) }
        // A caller that went away (its screen closed) is not an error to show.
        assertTrue(runCatching { apiCall<Unit> { throw CancellationException() } }.exceptionOrNull() is CancellationException)
    }

    @Test fun refreshRetriesOnceThenTheCallFailsWith401() = runBlocking {
        // Runs without runApp, so it starts the backend and points the app's API base at it
        // itself.
        System.setProperty("ralraro.api", Backend.start())
        TokenStore.load(getApplication())
        Repository.login(Seed.email("ttl").also { Seed.account(it) }, "password1")
        // Every access token is already expired: one refresh, one retry, then the 401 (no loop).
        val e = withProperty("ralraro.backend.accessTtl", "0") { runCatching { apiCall { Repository.api.myProfile() } } }
        // The failure surfaces as an ApiException that keeps the HTTP status.
        assertEquals(401, (e.exceptionOrNull() as ApiException).status)
    }

    @Test fun clearingTheSessionKeepsTheDeviceCode() = runBlocking {
        TokenStore.load(getApplication()); val device = TokenStore.device()
        // Nulling deviceCode drops the in-memory copy, so the reload must find the code in storage
        // after clear().
        TokenStore.clear(); TokenStore.deviceCode = null; TokenStore.load(getApplication())
        assertEquals(device, TokenStore.device())
    }
}
