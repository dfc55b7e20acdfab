package com.ralraro.android

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.toAwtImage
import com.ralraro.android.data.NetworkActivity
import com.ralraro.backend.Backend
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a run: the backend stand-in on 127.0.0.1 with the API setting pointed at it,
 * MainActivity built by Robolectric, and its content shown in a Compose scene of a phone's size.
 */
fun runApp(secureDevice: Boolean = false, block: SkikoComposeUiTest.(MainActivity) -> Unit) {
    System.setProperty("ralraro.api", Backend.start())
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    // Also set before setup, so the first lock check sees the chosen device state.
    shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(secureDevice)
    // setup() runs create, start and resume, so the lifecycle is resumed and setContent has run.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runDesktopComposeUiTest(412, 892) {
        // The scene's idle waits also run the Android main looper's posted work (camera, lock, Retrofit answers).
        registerIdlingResource(object : IdlingResource {
            // idle() runs what is posted now; isIdle is read after it, so work posted meanwhile
            // keeps the scene waiting.
            override val isIdleNow get() = shadowOf(Looper.getMainLooper()).run { idle(); isIdle }
        })
        // Fails at once if the activity never called setContent during setup.
        setContent { activity.content!!() }
        block(activity)
    }
}

/** Waits until [text] shows, running the main looper's posted work meanwhile. */
fun ComposeUiTest.await(text: String, substring: Boolean = false, timeout: Long = 15_000) {
    // The desktop waitUntil drops its timeout, so the deadline is kept here.
    val deadline = System.currentTimeMillis() + timeout
    waitUntil("'$text' shows", timeout) {
        // Runs on every poll, so answers posted to the main looper reach the screen.
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for '$text'")
        // An exact match unless substring is true; any number of matching nodes counts.
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * Taps the first match in the tree when the text appears more than once.
 */
fun ComposeUiTest.click(text: String) { await(text); onAllNodes(hasText(text)).onFirst().press() }

/**
 * Taps the node once no call is in flight and it has stayed in place: a call's loading bar, or what
 * the call loads, moves the screen, and a tap whose down and up land on different spots is lost.
 */
fun SemanticsNodeInteraction.press(): SemanticsNodeInteraction {
    val deadline = System.currentTimeMillis() + 15_000
    var last: Rect? = null
    while (true) {
        val bounds = fetchSemanticsNode().boundsInRoot
        // Needs two reads 50 ms apart with equal bounds; last starts null, so the first pass never
        // taps.
        if (bounds == last && NetworkActivity.inFlight.intValue == 0) return performClick()
        if (System.currentTimeMillis() > deadline) throw AssertionError("The screen never settled")
        last = bounds; Thread.sleep(50)
    }
}

/**
 * onNodeWithText needs exactly one match, unlike click, which takes the first.
 */
fun ComposeUiTest.type(field: String, value: String) { await(field); onNodeWithText(field).performTextInput(value) }

/** Writes what the screen shows to target/screens/<name>.png. */
fun ComposeUiTest.screenshot(name: String) {
    val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
    ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
}

/** Direct calls to the backend stand-in, to set up the other people a job needs. */
object Seed {
    private val http = java.net.http.HttpClient.newHttpClient()
    private var n = 0

    fun call(method: String, path: String, body: String? = null, token: String? = null): String {
        val req = java.net.http.HttpRequest.newBuilder(java.net.URI(Backend.start() + "/" + path))
            .method(method, body?.let { java.net.http.HttpRequest.BodyPublishers.ofString(it) } ?: java.net.http.HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        val res = http.send(req, java.net.http.HttpResponse.BodyHandlers.ofString())
        // Any status of 300 or more fails with the method, path, status and body.
        check(res.statusCode() < 300) { "$method $path: ${res.statusCode()} ${res.body()}" }
        return res.body()
    }

    /**
     * Null when the key is absent; a JSON null comes back as the text null, and surrounding quotes
     * are stripped.
     */
    fun field(json: String, name: String) =
        kotlinx.serialization.json.Json.parseToJsonElement(json).let { (it as kotlinx.serialization.json.JsonObject)[name] }
            ?.toString()?.trim('"')

    fun email(who: String) = "$who${n++}-${System.nanoTime()}@example.com"

    /** A signed-up account with a verified email; returns its access token. */
    fun account(email: String, password: String = "password1"): String {
        call("POST", "auth/register", """{"email":"$email","password":"$password"}""")
        return field(call("POST", "auth/verify-otp", """{"email":"$email","code":"${Backend.lastCode(email)}"}"""), "access_token")!!
    }

    /** A verified person with a profile and a location; returns (access token, user id). */
    fun person(name: String, lat: Double = 48.85, lon: Double = 2.35, intention: String = "dating", gender: String = "Female", photo: String = jpeg()): Pair<String, String> {
        val t = account(email(name.lowercase()))
        call("POST", "selfie/verify", """{"images":["$photo"]}""", t)
        call("PUT", "profile/me", """{"name":"$name","age":30,"gender":"$gender","language":"English","intention_code":"$intention"}""", t)
        call("POST", "profile/location", """{"latitude":$lat,"longitude":$lon,"text":"Paris"}""", t)
        return t to field(call("GET", "profile/me", token = t), "id")!!
    }

    /** A 32×32 JPEG whose left half is [left] and right half [right] (RGB). */
    fun jpeg(left: Int = 0, right: Int = left): String {
        val img = java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // Columns 0 to 15 take left, 16 to 31 take right.
        for (x in 0 until 32) for (y in 0 until 32) img.setRGB(x, y, if (x < 16) left else right)
        val out = java.io.ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }
        return "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(out.toByteArray())
    }
}

/** Signs in through the sign-in screen. */
fun ComposeUiTest.logIn(email: String, password: String = "password1") {
    type("Email", email); type("Password", password); click("Log in")
}
