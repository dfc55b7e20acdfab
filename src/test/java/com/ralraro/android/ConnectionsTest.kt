/*
 * Robolectric tests of the connections area: the tab's quota line and refetch, request review,
 * chat sending, polling and break lock, closing with ratings from both sides, sent requests and
 * withdrawal, a connection's profile, the selfie-visibility setting and the server's limit
 * refusals. People are Seed pairs of token and id, linked through direct backend calls. Each test
 * signs in through the login screen with enter, then drives the UI with helpers that step
 * Compose's clock against a wall-clock deadline. toast freezes the clock so brief snackbars can be
 * caught.
 */
package com.ralraro.android

import androidx.compose.ui.test.*
import com.ralraro.android.data.DiscoverState
import com.ralraro.android.data.NotificationCenter
import com.ralraro.android.ui.connectionsRefresh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connections, review, chat, feedback and close, sent requests, a connection's profile, settings. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    /**
     * Issues the GET with t as the bearer token.
     */
    private fun get(path: String, t: String) = Seed.call("GET", path, token = t)

    /** [from] asks [to]; the request's id. */
    private fun ask(from: Pair<String, String>, to: Pair<String, String>) =
        Seed.field(Seed.call("POST", "connections/requests", """{"recipient_id":"${to.second}"}""", from.first), "request_id")!!

    /**
     * The connection id is left nullable, so answer also serves a reject, whose result is not
     * used.
     */
    private fun answer(by: Pair<String, String>, req: String, verb: String = "accept", body: String = "{}") =
        Seed.field(Seed.call("POST", "connections/requests/$req/$verb", body, by.first), "connection_id")

    /** [b] asks [a], [a] accepts; the connection's id. */
    private fun link(a: Pair<String, String>, b: Pair<String, String>) = answer(a, ask(b, a))!!

    private fun ComposeUiTest.has(t: String) = onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()

    // The host's await rests on waitUntil, which on this Compose version never times out; this one does.
    private fun ComposeUiTest.until(what: String, ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Each pass moves Compose's clock 50 ms and sleeps 10 ms of real time so background calls
        // progress; the deadline defaults to 15 s.
        while (!ok()) { check(System.currentTimeMillis() < end) { "Timed out: $what" }; mainClock.advanceTimeBy(50); Thread.sleep(10) }
    }

    private fun ComposeUiTest.see(t: String, ms: Long = 15_000) = until(t, ms) { has(t) }
    private fun ComposeUiTest.gone(t: String) = until("$t gone") { !has(t) }
    /**
     * When several nodes share the text, the first one is pressed.
     */
    private fun ComposeUiTest.tap(t: String) { see(t); onAllNodes(hasText(t)).onFirst().press() }
    private fun ComposeUiTest.put(field: String, v: String) { see(field); onNodeWithText(field).performTextInput(v) }

    /** Taps [button] with the clock held, so the toast it raises is seen before it times out. */
    private fun ComposeUiTest.toast(button: String, text: String) {
        waitForIdle(); mainClock.autoAdvance = false
        try { tap(button); see(text) } finally { mainClock.autoAdvance = true }
    }

    /** Signs [me] in through the sign-in screen and opens [tab]. */
    private fun ComposeUiTest.enter(me: Pair<String, String>, tab: String = "Connections") {
        put("Email", Seed.field(get("profile/me", me.first), "email")!!); put("Password", "password1")
        // "Your profile" appearing confirms the login before the tab is opened.
        tap("Log in"); see("Your profile"); tap(tab)
    }

    @Test fun connectionsTabShowsQuotaRequestsConnectionsAndRefetches() = runApp {
        val me = Seed.person("Ann")
        link(me, Seed.person("Cid")); ask(Seed.person("Bob"), me)
        NotificationCenter.onEvent("request")
        enter(me)
        // The quota line comes from the server's counts; Cid is the one active connection.
        see("5 requests left today · 1 of 10 active connections")
        // Opening the tab clears the count that onEvent raised.
        assertEquals(0, NotificationCenter.connections.intValue)
        ask(Seed.person("Dan"), me)
        // Bumping the counter makes the open tab refetch, so Dan's newer request appears without
        // reopening it.
        connectionsRefresh.intValue++
        see("Dan"); screenshot("connections")
        tap("Bob"); see("Bob wants to connect"); tap("← Back")
        // Cid is a connection, so the tap opens the chat, whose header offers "view profile".
        tap("Cid"); see("view profile"); tap("←")
        tap("Sent requests →"); see("Track who you've reached out to")
    }

    @Test fun reviewAcceptOpensTheChatAndDeclineTellsTheSender() = runApp {
        val me = Seed.person("Ann"); val eve = Seed.person("Eve")
        ask(Seed.person("Bob"), me); ask(eve, me)
        enter(me)
        // Declining removes Eve from the list and sends the comment with the decision.
        tap("Eve"); put("Comment (optional)", "Not now"); tap("Decline"); gone("Eve")
        // Accepting goes straight into the new chat.
        tap("Bob"); tap("Accept"); see("view profile"); screenshot("review-accepted")
        // Back from that chat lands on the connections list, where the new connection offers
        // Close.
        tap("←"); see("Close")
        val sent = get("connections/sent", eve.first)
        // The sender's sent list shows the rejection together with the comment.
        assertTrue(sent, "\"rejected\"" in sent && "Not now" in sent)
    }

    @Test fun chatSendsPollsAndRefusesThenLocksWhileTheOtherIsOnABreak() = runApp {
        val me = Seed.person("Ann"); val bob = Seed.person("Bob"); val c = link(me, bob)
        enter(me); tap("Bob")
        put("Type a message", "Hello Bob"); tap("Send")
        see("expires in 2d 23h"); see("Hello Bob")
        Seed.call("POST", "connections/$c/messages", """{"body":"Hi Ann"}""", bob.first)
        // Bob's message arrives only by polling, within 5 s.
        see("Hi Ann", 5_000); screenshot("chat")
        Seed.call("POST", "profile/break", token = bob.first)
        // The send is refused with the server's words while Bob is on a break.
        put("Type a message", "Still there?"); toast("Send", "Bob is on a break"); see("Still there?")
        // Reopening the chat shows the paused state, and Send stays disabled.
        tap("←"); tap("Bob"); see("Chat paused — on a break")
        onNodeWithText("Send").assertIsNotEnabled()
    }

    @Test fun closeNeedsARatingAndBothRatingsEndTheConnection() = runApp {
        val me = Seed.person("Ann"); val bob = Seed.person("Bob"); link(me, bob)
        enter(me); tap("Close"); see("Close connection")
        // Submitting without a rating is refused with a toast.
        toast("Close & submit", "Please pick a rating")
        tap("8"); toast("Close & submit", "Thanks for the feedback"); see("Closing")
        onNodeWithContentDescription("Log out").press()
        // Once one side has rated, the other is asked to rate on their next sign-in.
        enter(bob); see("This connection is closing — please rate it.")
        tap("Leave feedback"); tap("3"); tap("Submit feedback")
        see("No connections yet. Find someone in Discover."); screenshot("feedback-done")
        assertEquals("[]", get("connections", me.first))
        // Bob's 3 counts as a bad rating for Ann and Ann's 8 as a good one for Bob.
        assertEquals("1", Seed.field(get("profile/${me.second}", bob.first), "bad_ratings"))
        assertEquals("1", Seed.field(get("profile/${bob.second}", me.first), "good_ratings"))
    }

    @Test fun sentShowsEachRequestsStatusAndWithdrawsAPendingOne() = runApp {
        val me = Seed.person("Ann"); val (cid, dan, eve) = listOf("Cid", "Dan", "Eve").map { Seed.person(it) }
        // The four requests end in four different states: declined with a comment, connected,
        // closing after Eve's rating, and pending.
        answer(cid, ask(me, cid), "reject", """{"comment":"Busy"}""")
        answer(dan, ask(me, dan))
        Seed.call("POST", "connections/${answer(eve, ask(me, eve))}/disconnect", """{"rating":6}""", eve.first)
        ask(me, Seed.person("Bob"))
        enter(me); tap("Sent requests →")
        listOf("Declined", "“Busy”", "Connected", "Closing", "Pending").forEach { see(it) }
        screenshot("sent")
        // Only the pending request to Bob offers withdrawal.
        toast("Withdraw request", "Request withdrawn"); gone("Bob")
        assertTrue("Bob" !in get("connections/sent", me.first))
    }

    @Test fun connectionProfileFromTheChatHasNoConnectOrIgnore() = runApp {
        val me = Seed.person("Ann"); link(me, Seed.person("Bob"))
        enter(me); tap("Bob"); tap("view profile"); see("Bob, 30")
        // Neither Connect nor Ignore shows on the profile of an existing connection.
        assertTrue(!has("Connect") && !has("Ignore"))
    }

    @Test fun selfieVisibilityIsSavedAndShownAgain() = runApp {
        val me = Seed.person("Ann")
        enter(me, "Settings"); see("Show my daily selfie to connections")
        onNode(isToggleable()).assertIsOff().press()
        // Polls the server until the toggle's change is saved, before reopening Settings.
        until("saved") { Seed.field(get("settings", me.first), "selfie_visible_to_connections") == "true" }
        tap("Profile"); tap("Settings"); see("Show my daily selfie to connections")
        onNode(isToggleable()).assertIsOn()
    }

    @Test fun quotaAndMaxConnectionRefusalsReachTheUserInTheServersWords() {
        // Both limits are set to 1, and the finally clears them so other tests get the defaults.
        System.setProperty("ralraro.backend.dailyRequests", "1"); System.setProperty("ralraro.backend.maxConnections", "1")
        // Expanded filters make the name field available for the search below.
        DiscoverState.reset(); DiscoverState.expanded = true
        try { runApp {
            // The nanoTime suffix makes Zed's name unique, so the search finds only this person.
            val me = Seed.person("Ann"); val zed = "Zed${System.nanoTime()}"
            // Ann's request to Dan uses up her daily request, and the link with Bob fills her
            // single connection slot.
            Seed.person(zed); ask(me, Seed.person("Dan")); ask(Seed.person("Cid"), me); link(me, Seed.person("Bob"))
            enter(me); see("0 requests left today · 1 of 1 active connections")
            // Accepting Cid would be a second connection, so it is refused.
            tap("Cid"); toast("Accept", "You already have the maximum of 1 active connections")
            tap("← Back"); tap("Discover"); put("Name (optional)", zed); tap("Search"); tap("$zed, 30")
            // The button is scrolled into view before the toast helper presses it.
            see("Connect"); onNodeWithText("Connect").performScrollTo()
            toast("Connect", "Daily request limit reached")
        } } finally { System.clearProperty("ralraro.backend.dailyRequests"); System.clearProperty("ralraro.backend.maxConnections") }
    }
}
