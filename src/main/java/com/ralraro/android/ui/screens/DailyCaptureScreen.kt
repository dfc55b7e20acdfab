/*
 * Asks for camera permission, then shows the front camera, captures a still as a base64 string,
 * and lets the user submit it or retake it. Two pieces of remembered state drive the screen:
 * `captured` switches the box between the live preview and the captured image and picks which
 * buttons appear, and `busy` disables Capture and Use this while a capture or upload is in
 * progress. Submitting is launched through `run` and wrapped in apiCall. Success pops back, status
 * 428 navigates to "verify", and other API failures clear the shot so the user can retake it.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralraro.android.camera.CameraPreview
import com.ralraro.android.camera.capturePhoto
import com.ralraro.android.camera.rememberFrontCameraController
import com.ralraro.android.data.ApiException
import com.ralraro.android.data.RalraRoReq
import com.ralraro.android.data.Repository
import com.ralraro.android.data.apiCall
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.Base64Image
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.theme.ink
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

@Composable
fun DailyCaptureScreen(nav: NavHostController) {
    val toast = LocalToast.current
    val run = apiRunner()
    val ctx = LocalContext.current
    val camPerm = rememberPermissionState(android.Manifest.permission.CAMERA)
    // Holds the base64 photo; null means nothing has been captured yet, so the preview and the
    // Capture button are shown.
    var captured by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp).fillMaxSize()) {
            ScreenTitle("Today's selfie", "One fresh selfie keeps you visible")
            Spacer(Modifier.height(10.dp))
            // Until permission is granted, only the warning and the request button render, and
            // rememberFrontCameraController is only called in the granted branch.
            if (!camPerm.status.isGranted) {
                Banner("Camera access is required.", BannerKind.Warn)
                Spacer(Modifier.height(12.dp))
                DsButton("Allow camera", onClick = { camPerm.launchPermissionRequest() })
            } else {
                val camera = rememberFrontCameraController()
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(ink),
                    contentAlignment = Alignment.Center,
                ) {
                    // Copying to a local val lets the null check smart-cast, since a delegated
                    // `var` like `captured` cannot be smart-cast directly.
                    val shot = captured
                    if (shot == null) CameraPreview(camera, Modifier.fillMaxSize())
                    else Base64Image(shot, Modifier.fillMaxSize(), true, ContentScale.Crop)
                }
                Spacer(Modifier.height(12.dp))
                if (captured == null) {
                    // `busy` is set before capturePhoto starts, and both callbacks reset it, so
                    // Capture is enabled again whether the shot succeeds or fails. A successful
                    // result also sets `captured`, which replaces this button with the Use this /
                    // Retake row.
                    DsButton(
                        if (busy) "…" else "📸 Capture",
                        enabled = !busy,
                        onClick = {
                            busy = true
                            capturePhoto(
                                ctx, camera,
                                onResult = { b64 -> captured = b64; busy = false },
                                onError = { msg -> busy = false; toast(msg) },
                            )
                        },
                    )
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // `busy` is only cleared in the catch; on success the screen is popped
                        // instead of being re-enabled.
                        DsButton("Use this", enabled = !busy, modifier = Modifier.weight(1f), onClick = {
                            busy = true
                            run {
                                try {
                                    // `captured!!` is read when the coroutine runs, not when the
                                    // button was tapped. Retake is still enabled while `busy`, so
                                    // a tap on it before this line clears `captured` and this line
                                    // throws NullPointerException, which apiCall turns into an
                                    // ApiException for the catch below.
                                    apiCall { Repository.api.ralraRo(RalraRoReq(captured!!)) }
                                    toast("Daily selfie saved")
                                    nav.popBackStack()
                                } catch (e: ApiException) {
                                    busy = false
                                    // On 428 the captured shot is kept and the user is sent to the
                                    // "verify" route. Any other ApiException shows the server
                                    // message, or a face-match fallback when it is null, and drops
                                    // the shot so the live preview returns.
                                    if (e.status == 428) {
                                        toast("Please re-verify your identity to continue.")
                                        nav.navigate("verify")
                                    } else {
                                        toast(e.message ?: "We couldn't match your face. Please retake.")
                                        captured = null
                                    }
                                }
                            }
                        })
                        // Clearing `captured` is all Retake does: the box shows the preview again
                        // and the Capture button replaces this row.
                        DsButton("Retake", kind = BtnKind.Secondary, modifier = Modifier.weight(1f), onClick = { captured = null })
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Cancel pops the back stack without uploading anything, and it is not disabled
                // while `busy` is true.
                DsButton("Cancel", kind = BtnKind.Ghost, onClick = { nav.popBackStack() })
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
