/*
 * Gates sign-in on identity. It loads the person's own profile once; a profile whose state is
 * on_break sees only a break notice and the way back to login. Anyone else grants the camera,
 * takes three front-camera selfies one by one and sends them together for verification. The
 * captured shots live in state and show as thumbnails, and busy blocks the capture, verify and
 * start-over buttons while work is pending. A "verified" status hands navigation to
 * routeAfterAuth; any other status shows the server's message and empties the shots so capture
 * starts over.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.ralraro.android.camera.CameraPreview
import com.ralraro.android.camera.capturePhoto
import com.ralraro.android.camera.rememberFrontCameraController
import com.ralraro.android.data.Profile
import com.ralraro.android.data.Repository
import com.ralraro.android.data.SelfieVerifyReq
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.Base64Image
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.ScreenTitle

/** Identity check with three selfies; a profile on a break only gets the way back to login. */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun VerifyScreen(nav: NavHostController) {
    val toast = LocalToast.current
    val run = apiRunner()
    val ctx = LocalContext.current
    val camPerm = rememberPermissionState(android.Manifest.permission.CAMERA)
    var profile by remember { mutableStateOf<Profile?>(null) }
    // Tells "still loading" apart from "loaded but null", since a failed load also leaves profile
    // null.
    var loaded by remember { mutableStateOf(false) }
    // Strings produced by capturePhoto; each is drawn by Base64Image and all of them are sent in
    // one SelfieVerifyReq.
    var shots by remember { mutableStateOf<List<String>>(emptyList()) }
    // The last verification failure, shown as a danger banner; null hides the banner.
    var result by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // A failed load falls through to the selfie flow, as routeAfterAuth does.
    LaunchedEffect(Unit) { try { profile = Repository.api.myProfile() } catch (e: Exception) {}; loaded = true }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp)) {
            // return@Column ends the inner column early, so nothing else renders before the load
            // finishes, not even the back-to-login button.
            if (!loaded) { Banner("Loading…", BannerKind.Info); return@Column }
            if (profile?.state == "on_break") {
                Spacer(Modifier.height(10.dp))
                // With break_days = 7 this gives " · 7 days left", so the banner reads "You're on
                // a break · 7 days left. …". When break_days is null the suffix is empty.
                val days = profile?.break_days?.let { " · $it days left" } ?: ""
                Banner("You're on a break$days. You can log in again once it ends.", BannerKind.Warn)
                Spacer(Modifier.height(12.dp))
                BackToLoginButton(nav)
                return@Column
            }

            ScreenTitle("Verify it's you", "Take 3 selfies so we know you're real")
            Spacer(Modifier.height(10.dp))
            result?.let { Banner(it, BannerKind.Danger); Spacer(Modifier.height(10.dp)) }
            // There are three exclusive states: no camera permission, fewer than three shots
            // (capture), and three shots (verify).
            if (!camPerm.status.isGranted) {
                Banner("Camera access is required.", BannerKind.Warn)
                Spacer(Modifier.height(12.dp))
                DsButton("Allow camera", onClick = { camPerm.launchPermissionRequest() })
            } else if (shots.size < 3) {
                // The controller and its preview exist only in this branch, so they leave the
                // composition once the third shot lands.
                val camera = rememberFrontCameraController()
                CameraPreview(camera, Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(6.dp)))
                Spacer(Modifier.height(12.dp))
                // Disabled while a capture is pending so a double tap can't add a fourth shot.
                DsButton("📸 Take selfie (${shots.size + 1}/3)", enabled = !busy, onClick = {
                    busy = true
                    capturePhoto(ctx, camera,
                        onResult = { shots = shots + it; busy = false },
                        onError = { busy = false; toast(it) })
                })
            } else {
                // Reached only with three shots and the camera granted.
                DsButton(if (busy) "Verifying…" else "Verify", enabled = !busy, onClick = {
                    busy = true
                    result = null
                    run {
                        try {
                            val r = Repository.api.verifySelfies(SelfieVerifyReq(shots))
                            if (r.status == "verified") {
                                toast("Verified!")
                                routeAfterAuth(nav)
                            } else {
                                // The server's message is used when present. Emptying shots sends
                                // the screen back to the capture branch for a fresh set of three.
                                result = r.message ?: "Verification failed"
                                shots = emptyList()
                            }
                        } finally { busy = false }
                    }
                })
            }
            // Thumbnails show in every branch once at least one shot exists, including the
            // permission branch.
            if (shots.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    shots.forEach { Base64Image(it, Modifier.size(72.dp).clip(RoundedCornerShape(4.dp))) }
                }
                Spacer(Modifier.height(6.dp))
                // Disabled while busy, so the shots cannot be cleared during a capture or a
                // verification.
                DsButton("Start over", kind = BtnKind.Ghost, enabled = !busy, onClick = { shots = emptyList(); result = null })
            }
            Spacer(Modifier.height(10.dp))
            // Shown in every state after loading, including the break notice's own copy above.
            BackToLoginButton(nav)
            Spacer(Modifier.height(30.dp))
        }
    }
}
