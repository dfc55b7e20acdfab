package com.ralraro.android

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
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
    shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(secureDevice)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runDesktopComposeUiTest(412, 892) {
        setContent { activity.content!!() }
        block(activity)
    }
}

/** Waits until [text] shows, running the main looper's posted work meanwhile. */
fun ComposeUiTest.await(text: String, substring: Boolean = false, timeout: Long = 15_000) =
    waitUntil("'$text' shows", timeout) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

fun ComposeUiTest.click(text: String) { await(text); onAllNodes(hasText(text)).onFirst().performClick() }

fun ComposeUiTest.type(field: String, value: String) { await(field); onNodeWithText(field).performTextInput(value) }

/** Writes what the screen shows to target/screens/<name>.png. */
fun ComposeUiTest.screenshot(name: String) {
    val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
    ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
}
