// Stand-in for CameraX view (Google Maven only): a plain camera whose frame is a Bitmap the host
// sets (LifecycleCameraController.frame), and the preview View that shows it.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class LifecycleCameraController(@Suppress("UNUSED_PARAMETER") context: Context) {
    var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var useCases = IMAGE_CAPTURE
    private var owner: LifecycleOwner? = null

    fun setEnabledUseCases(useCases: Int) { this.useCases = useCases }
    fun bindToLifecycle(owner: LifecycleOwner) { this.owner = owner }
    fun unbind() { owner = null }

    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        check(useCases and IMAGE_CAPTURE != 0) { "ImageCapture disabled." }
        val shot = frame
        val bound = owner.let { it != null && it.lifecycle.currentState != Lifecycle.State.DESTROYED }
        when {
            !bound -> callback.onError(ImageCaptureException("Camera is not bound"))
            shot == null -> callback.onError(ImageCaptureException("No camera frame"))
            else -> {
                val image = ImageProxy(shot.copy(shot.config ?: Bitmap.Config.ARGB_8888, false), ImageInfo(rotationDegrees))
                executor.execute { callback.onCaptureSuccess(image) }
            }
        }
    }

    companion object {
        const val IMAGE_CAPTURE = 1

        /** What the camera sees now; the host sets it. Null: no frame yet. */
        @Volatile @JvmStatic var frame: Bitmap? = null

        /** How far the frame must turn clockwise to be upright. */
        @Volatile @JvmStatic var rotationDegrees: Int = 0
    }
}

class PreviewView(context: Context) : View(context) {
    var controller: LifecycleCameraController? = null
    var scaleType: ScaleType = ScaleType.FILL_CENTER

    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }
}
