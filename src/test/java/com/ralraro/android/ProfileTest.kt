/*
 * End-to-end tests of the profile flows, run with runApp against the in-process backend. Each test
 * seeds people through Seed, and usually stores their session with session() so the app opens
 * already signed in. It then drives the screens through await, click and press, and checks what
 * reached the server with direct Seed calls. The camera's frame and rotation are static fields on
 * LifecycleCameraController shared by every test, so a test that changes rotationDegrees puts it
 * back. The last test checks the bitmap helpers directly, with no screen.
 */
package com.ralraro.android

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import androidx.camera.view.LifecycleCameraController
import androidx.compose.ui.semantics.SemanticsProperties.IsEditable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher.Companion.expectValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import com.ralraro.android.data.TokenStore
import com.ralraro.android.util.bitmapToDataUrl
import com.ralraro.android.util.decodeBase64ToBitmap
import com.ralraro.android.util.rotateBitmap
import com.ralraro.backend.Backend
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun grant(p: String) = shadowOf(app).grantPermissions(p)
    /**
     * The frame is 40 wide and 30 high, so a 90° turn shows up as 30×40 in the size checks below.
     */
    private fun frame() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    /** A stored session, as a signed-in user opens the app with. */
    private fun session(t: String) = runBlocking { TokenStore.load(app); TokenStore.setTokens(t, "-") }
    /**
     * The frame is set before the permission screen is passed, so the first capture already has
     * something to take. The permission is granted only after "Allow camera" shows, so the app
     * first reaches its asking state.
     */
    private fun ComposeUiTest.camera() {
        LifecycleCameraController.frame = frame()
        await("Allow camera"); grant(CAMERA); click("Allow camera")
    }
    /**
     * performScrollTo brings a node below the fold into view, and press then waits for it to stop
     * moving.
     */
    private fun ComposeUiTest.scrollClick(text: String) { await(text); onNodeWithText(text).performScrollTo().press() }
    /**
     * This checks once with no waiting, so it only means something after an await has shown that
     * the screen has loaded.
     */
    private fun ComposeUiTest.gone(text: String) = assertTrue(onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())
    /** Idling runs a snackbar's whole life on the auto-advancing clock, so hold it to see the toast. */
    private fun ComposeUiTest.toast(button: String, text: String) {
        // With the clock held, the snackbar cannot time out while await idles. If click or await
        // throws, autoAdvance stays false.
        mainClock.autoAdvance = false; click(button); await(text); mainClock.autoAdvance = true
    }

    @Test fun newAccountVerifiesWithThreeSelfiesThenSetsUp() = runApp {
        val e = Seed.email("vic"); Seed.account(e); logIn(e)
        camera()
        // With no frame, takePicture reports "No camera frame" and no selfie is counted, so the
        // label still reads 1/3 afterwards.
        LifecycleCameraController.frame = null
        toast("📸 Take selfie (1/3)", "No camera frame")
        LifecycleCameraController.frame = frame()
        // Each click awaits the next count in the label, so the i-th tap only happens once i-1
        // selfies were taken.
        for (i in 1..3) click("📸 Take selfie ($i/3)")
        click("Verify"); await("About you")
    }

    /**
     * The account is verified by a direct selfie call but has no profile yet, so the app opens on
     * the setup form.
     */
    @Test fun setupNeedsLocationThenSavesProfileAndLocation() {
        val t = Seed.account(Seed.email("sam"))
        Seed.call("POST", "selfie/verify", """{"images":["${Seed.jpeg()}"]}""", t)
        session(t)
        runApp {
            type("Name", "Sam"); type("Age", "33")
            toast("Save & continue", "Please add your location to continue.")
            val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            lm.setProviderEnabled("gps", true)
            // Setting time to 1 gives the fix a nonzero timestamp.
            lm.setLastKnownLocation("gps", Location("gps").apply { latitude = 48.86; longitude = 2.35; time = 1 })
            // The first tap asks for the permission (granted here meanwhile), the second reads the fix.
            grant(ACCESS_FINE_LOCATION)
            // The fix is shown with five decimals: 48.86 becomes "48.86000".
            repeat(2) { click("Get my current location") }; await("48.86000, 2.35000")
            click("Save & continue"); await("Sam, 33"); await("48.86000, 2.35000")
            // The coordinates reached the backend too: another person sees a distance.
            val id = Seed.field(Seed.call("GET", "profile/me", token = t), "id")
            val seen = Seed.call("GET", "profile/$id", token = Seed.person("Vi").first)
            // Vi sits at the default 48.85, 2.35. A difference of 0.01° of latitude is about 1.11
            // km, which reads as "1.1".
            assertEquals("1.1", Seed.field(seen, "distance_km"))
        }
    }

    @Test fun homeTabsSwitchContent() {
        session(Seed.person("Hal").first)
        runApp {
            // A full profile with a stored session opens on the Profile tab, so its text is the
            // starting point and the last stop of the loop.
            await("How others see you today")
            click("Discover"); await("Find people nearby")
            click("Connections"); await("Requests and the people you're talking to")
            click("Settings"); await("Choose what your connections see")
            click("Profile"); await("How others see you today")
        }
    }

    @Test fun profileTabOpensPhotoViewerWithMirrorToggle() {
        session(Seed.person("Pia").first)
        runApp {
            await("Pia, 30"); await("50% score")
            // The photo node is found by its content description, the person's name.
            onNodeWithContentDescription("Pia").press()
            click("Show as others see me"); click("Show mirror view")
            click("Close"); await("Pia, 30")
        }
    }

    @Test fun todaysSelfieCapturesRetakesAndSaves() {
        val t = Seed.person("Dee").first
        session(t)
        runApp {
            click("Today's selfie")
            camera()
            click("📸 Capture"); click("Retake")
            // A sideways sensor frame is turned upright before it is sent.
            LifecycleCameraController.rotationDegrees = 90
            // rotationDegrees is static and outlives this test, so finally resets it even when the
            // capture fails.
            try { click("📸 Capture") } finally { LifecycleCameraController.rotationDegrees = 0 }
            toast("Use this", "Daily selfie saved"); await("How others see you today")
            // photo_uri is a path relative to the backend's base address.
            val photo = ImageIO.read(URL(Backend.start() + "/" + Seed.field(Seed.call("GET", "profile/me", token = t), "photo_uri")))
            assertEquals(30 to 40, photo.width to photo.height)
        }
    }

    @Test fun dailySelfieOfUnverifiedAccountIsSentToVerify() {
        val (t, id) = Seed.person("Rae")
        session(t)
        runApp {
            click("Today's selfie")
            camera(); click("📸 Capture")
            // The server asks for the identity again; no API call turns a profile back to verifying.
            val users = Backend::class.java.getDeclaredField("users").apply { isAccessible = true }.get(Backend) as Map<*, *>
            // The state is changed after the capture but before "Use this", so only the upload
            // meets it.
            users[id]!!.let { it.javaClass.getDeclaredField("state").apply { isAccessible = true }.set(it, "verifying") }
            toast("Use this", "Please re-verify your identity to continue.")
            await("Verify it's you")
        }
    }

    @Test fun editProfileKeepsIdentityAndSavesAbout() {
        val t = Seed.person("Ed").first
        // The about text and the link are seeded through the API, so the edit form opens with both
        // filled in.
        Seed.call("PUT", "profile/me", """{"about":"Likes maps","links":[{"url":"https://ed.example"}]}""", t)
        session(t)
        val edit = "Name, age and gender can't be changed"
        runApp {
            scrollClick("Edit profile"); await(edit)
            // Each identity field is found by its label and must be marked as not editable.
            listOf("Name", "Age", "Gender").forEach { onNodeWithText(it).assert(expectValue(IsEditable, false)) }
            onNodeWithText("Likes maps").performTextReplacement("Likes trains")
            onNodeWithText("https://ed.example").performTextClearance()
            click("Save changes"); await("Ed, 30"); await("Likes trains")
            // Fields cleared in the form are cleared on the server too.
            scrollClick("Edit profile"); await(edit); gone("https://ed.example")
            onNodeWithText("Likes trains").performTextClearance()
            click("Save changes"); await("Ed, 30"); gone("Likes trains")
        }
    }

    /**
     * NATIVE graphics mode gives real bitmap encoding, decoding and pixels, which the size and
     * colour checks need.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE) @Test fun dataUrlRoundTripAndRotation() {
        val bmp = frame()
        val url = bitmapToDataUrl(bmp)
        // Decoding must work both with and without the "data:image/…;base64," prefix.
        for (data in listOf(url, url.substringAfter("base64,"))) decodeBase64ToBitmap(data)!!.let {
            assertEquals(40, it.width); assertEquals(30, it.height)
        }
        assertNull(decodeBase64ToBitmap("not an image"))
        assertNull(decodeBase64ToBitmap(null))
        bmp.setPixel(0, 0, Color.BLUE)
        val turned = rotateBitmap(bmp, 90)
        assertEquals(30, turned.width); assertEquals(40, turned.height)
        // A clockwise quarter turn moves the top-left pixel to the top-right: x = 30 - 1 = 29, y =
        // 0.
        assertEquals(Color.BLUE, turned.getPixel(29, 0))
        // A 0° turn hands back the same instance, not a copy.
        assertSame(bmp, rotateBitmap(bmp, 0))
    }
}
