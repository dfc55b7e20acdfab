/*
 * Sets up a front-camera CameraX controller tied to the Compose lifecycle, shows its live picture,
 * and turns one still capture into a data URL string. rememberFrontCameraController creates the
 * controller and binds it to the current lifecycle owner. CameraPreview attaches that same
 * controller to a PreviewView, and capturePhoto asks it for a single frame.
 */
package com.ralraro.android.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.ralraro.android.util.bitmapToDataUrl
import com.ralraro.android.util.rotateBitmap

@Composable
fun rememberFrontCameraController(): LifecycleCameraController {
    val context = LocalContext.current
    // With no keys, remember keeps one controller across recompositions, so preview and capture
    // share it; a later context change does not rebuild it.
    val controller = remember {
        LifecycleCameraController(context).apply {
            cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            setEnabledUseCases(LifecycleCameraController.IMAGE_CAPTURE)
        }
    }
    val owner = LocalLifecycleOwner.current
    // Keyed on Unit, the controller binds once on entry and unbinds when the composable leaves; a
    // different lifecycle owner later is not picked up.
    DisposableEffect(Unit) {
        controller.bindToLifecycle(owner)
        onDispose { controller.unbind() }
    }
    return controller
}

@Composable
fun CameraPreview(controller: LifecycleCameraController, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx -> PreviewView(ctx).also { it.controller = controller; it.scaleType = PreviewView.ScaleType.FILL_CENTER } },
        modifier = modifier,
    )
}

/** Capture and return a data URL (rotated upright). */
fun capturePhoto(context: Context, controller: LifecycleCameraController, onResult: (String) -> Unit, onError: (String) -> Unit) {
    // The main executor runs both callbacks on the main thread, so onResult and onError can update
    // UI state directly.
    controller.takePicture(
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                try {
                    val bmp = image.toBitmap()
                    // rotationDegrees is the turn that makes the frame upright; a frame reported
                    // at 90 is rotated 90 degrees before encoding.
                    val rotated = rotateBitmap(bmp, image.imageInfo.rotationDegrees)
                    onResult(bitmapToDataUrl(rotated))
                } catch (e: Exception) {
                    // A conversion or encoding failure whose exception has no message is reported
                    // as "Capture failed".
                    onError(e.message ?: "Capture failed")
                } finally {
                    // The finally block closes the ImageProxy on success and failure alike,
                    // releasing its buffer back to CameraX.
                    image.close()
                }
            }
            override fun onError(exc: ImageCaptureException) {
                onError(exc.message ?: "Capture failed")
            }
        },
    )
}
