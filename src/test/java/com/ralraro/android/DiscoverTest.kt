/*
 * Robolectric tests of Discover: who a search lists, how the filters fold and narrow results,
 * photo orientation on a full profile, connect and ignore, and the ignored list, plus a plain unit
 * test of availabilityLabel. Each test instance seeds people around its own random point, shifted
 * east by a number of kilometres. start resets DiscoverState, logs in and opens the tab. The
 * helpers match substrings by default and wait up to 20 s for text, and toast freezes the clock
 * while pressing a button.
 */
package com.ralraro.android

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.ralraro.android.data.DiscoverState
import com.ralraro.android.data.Preview
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.screens.availabilityLabel
import java.awt.Color
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Discover with filters, a full profile's connect and ignore, the ignored list. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    // A spot of this test's own, so people seeded by other tests are out of range.
    private val lat = Random.nextDouble(-60.0, 60.0)
    /**
     * The ranges keep the point and its small eastward offsets well inside valid latitudes and
     * longitudes.
     */
    private val lon = Random.nextDouble(-170.0, 170.0)

    /**
     * km / 111 turns kilometres into degrees of longitude; for example 30 km gives about 0.27°.
     */
    private fun seed(name: String, km: Double = 1.0, intention: String = "dating", gender: String = "Female", photo: String = Seed.jpeg()) =
        Seed.person(name, lat, lon + km / 111.0, intention, gender, photo)

    private fun ComposeUiTest.start(me: Pair<String, String>) {
        // The reset drops filters and results left by earlier tests; expanded shows the filter
        // form.
        DiscoverState.reset(); DiscoverState.expanded = true
        logIn(Seed.field(Seed.call("GET", "profile/me", token = me.first), "email")!!)
        click("Discover")
    }

    private fun ComposeUiTest.shows(text: String, sub: Boolean = true) =
        onAllNodes(hasText(text, sub)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.see(text: String, sub: Boolean = true) = await(text, sub, 20_000)

    private fun ComposeUiTest.scrollTo(text: String, sub: Boolean = true) =
        onAllNodes(hasText(text, sub)).onFirst().also { see(text, sub) }.performScrollTo()

    private fun ComposeUiTest.tap(text: String, sub: Boolean = true) { scrollTo(text, sub).press() }

    /** Taps [button] with the clock held, so the toast it raises is seen before it times out. */
    private fun ComposeUiTest.toast(button: String, text: String) {
        // Exact match, so a button is not confused with longer text that contains its label.
        val node = scrollTo(button, false)
        mainClock.autoAdvance = false
        try { node.press(); see(text) } finally { mainClock.autoAdvance = true }
    }

    /** "red", "blue" or "" at a quarter and three quarters across [name]'s photo, once it has loaded. */
    private fun ComposeUiTest.photoSides(name: String): List<String> {
        val deadline = System.currentTimeMillis() + 15_000
        var sides = emptyList<String>()
        // The explicit deadline makes this wait fail after 15 s on its own.
        waitUntil("$name's photo loads", 15_000) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("$name's photo never loaded")
            val img = onAllNodes(hasContentDescription(name)).onFirst().captureToImage().toAwtImage()
            // Pixels are sampled at a quarter and three quarters across the image and a third of
            // the way down; a 200-pixel-wide image gives x = 50 and 150.
            sides = listOf(img.width / 4, img.width * 3 / 4).map { x ->
                Color(img.getRGB(x, img.height / 3)).run { if (red > 200 && blue < 80) "red" else if (blue > 200 && red < 80) "blue" else "" }
            }
            "" !in sides
        }
        return sides
    }

    private fun ComposeUiTest.search(vararg found: String, absent: List<String> = emptyList()) {
        click("Search"); see("Change filters")
        found.forEach { see(it) }
        // The missing name is the assertion's message, so a failure says who appeared.
        absent.forEach { assertEquals(it, false, shows(it)) }
    }

    @Test fun discoverListsVerifiedPeopleNearbyFoldsFiltersAndKeepsResults() = runApp {
        val me = seed("Mia", 0.0)
        seed("Ana")
        // Vera has a location but no selfie verification, and Nola is verified but has no
        // location; the search must skip both.
        val vera = Seed.account(Seed.email("vera"))
        Seed.call("PUT", "profile/me", """{"name":"Vera","intention_code":"dating"}""", vera)
        Seed.call("POST", "profile/location", """{"latitude":$lat,"longitude":$lon}""", vera)
        val nola = Seed.account(Seed.email("nola"))
        Seed.call("POST", "selfie/verify", """{"images":["${Seed.jpeg()}"]}""", nola)
        Seed.call("PUT", "profile/me", """{"name":"Nola"}""", nola)
        start(me)
        // "Search" being absent shows the filter form folds once results appear.
        search("Ana", absent = listOf("Vera", "Nola", "Search"))
        screenshot("discover")
        tap("Ana"); see("Connect"); click("← Back")
        see("Ana"); see("Change filters")
        click("Change filters"); type("Name (optional)", "zzz"); search()
        see("No one matches")
        screenshot("discover-none")
        click("Reset"); see("Any intention")
        // Reset clears the name and the results and brings back the 50 km radius.
        assertEquals(listOf(false, false, true), listOf(shows("zzz"), shows("No one matches"), shows("Within 50 km")))
    }

    @Test fun fullProfileShowsThePhotoUnmirroredConnectsOnceAndIgnoreHidesThem() = runApp {
        val me = seed("Max", 0.0)
        // The photo is red on the left and blue on the right, so a mirrored display would read
        // blue, red.
        seed("Ben", photo = Seed.jpeg(0xFF0000, 0x0000FF))
        start(me)
        search("Ben")
        tap("Ben, 30"); assertEquals(listOf("red", "blue"), photoSides("Ben"))
        tap("Connect", false); see("Request sent", sub = false)
        screenshot("profile-sent")
        tap("← Back"); tap("Ben, 30"); mainClock.advanceTimeBy(5_000) // the first toast goes
        toast("Connect", "There is already a pending request between you")
        tap("Ignore", false); see("Change filters")
        // Ignore removes Ben from the current results at once.
        assertEquals(false, shows("Ben, 30"))
        click("Change filters"); search(absent = listOf("Ben"))
    }

    @Test fun ignoredListUnignoreBringsThemBack() = runApp {
        val me = seed("Ida", 0.0)
        // Cal is ignored through the API before the app opens.
        Seed.call("POST", "search/ignore", """{"user_id":"${seed("Cal").second}"}""", me.first)
        start(me)
        search(absent = listOf("Cal"))
        click("Settings"); click("Ignored profiles"); see("Cal")
        screenshot("ignored")
        click("Unignore"); see("You haven't ignored anyone.")
        click("← Back"); click("Discover"); click("Change filters")
        search("Cal")
    }

    @Test fun eachFilterNarrowsTheResults() = runApp {
        val me = seed("Zed", 0.0)
        seed("Ann"); seed("Bea", intention = "friendship"); seed("Cyd", gender = "Male"); seed("Dee", km = 30.0)
        val eve = seed("Eve")
        // Eve is linked and then closed with Zed's rating of 9, which gives her the score the 60%
        // filter at the end keeps.
        val req = Seed.field(Seed.call("POST", "connections/requests", """{"recipient_id":"${eve.second}"}""", me.first), "request_id")
        val conn = Seed.field(Seed.call("POST", "connections/requests/$req/accept", "{}", eve.first), "connection_id")
        Seed.call("POST", "connections/$conn/disconnect", """{"rating":9}""", me.first)
        start(me)
        // Sliders are picked by index: 0 is the distance slider and 1 the minimum-score slider.
        fun slider(i: Int, v: Float) = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
        val all = listOf("Ann", "Bea", "Cyd", "Dee", "Eve")
        fun only(vararg names: String) = search(*names, absent = all - names.toSet())
        only(*all.toTypedArray())
        click("Reset"); click("Any intention"); click("Friendship"); only("Bea")
        click("Reset"); click("Any gender"); click("Male"); only("Cyd")
        click("Reset"); type("Name (optional)", "de"); only("Dee")
        // At 10 km Ann, 1 km away, stays and Dee, 30 km away, is dropped.
        click("Reset"); see("Within 50 km"); slider(0, 10f); see("Within 10 km"); search("Ann", absent = listOf("Dee"))
        click("Reset"); see("Minimum score 0%"); slider(1, 60f); only("Eve")
    }

    @Test fun availabilityLabelPutsBreakBeforeInactive() {
        // A break wins over disabled and appends the days left when known.
        assertEquals("On a break · 3d" to BannerKind.Warn, availabilityLabel(Preview(on_break = true, break_days = 3, disabled = true)))
        assertEquals("On a break" to BannerKind.Warn, availabilityLabel(Preview(on_break = true, status = "disabled")))
        val inactive = "Inactive — no daily selfie" to BannerKind.Danger
        // Either disabled or a "disabled" status reads as inactive.
        assertEquals(inactive, availabilityLabel(Preview(disabled = true, status = "active")))
        assertEquals(inactive, availabilityLabel(Preview(status = "disabled")))
        // An active person with no break gets no label.
        assertNull(availabilityLabel(Preview(status = "active")))
    }
}
