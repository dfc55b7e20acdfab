// Stand-in for CameraX core (Google Maven only): the camera choice, the capture callback and the
// captured image, which here wraps a Bitmap.
package androidx.camera.core

import android.graphics.Bitmap

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

class ImageCapture private constructor() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exc: ImageCaptureException) {}
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageInfo(val rotationDegrees: Int)

/** A captured frame; toBitmap() fails once the image is closed. */
class ImageProxy(private var bitmap: Bitmap?, val imageInfo: ImageInfo) : AutoCloseable {
    fun toBitmap(): Bitmap = checkNotNull(bitmap) { "Image is closed" }
    override fun close() { bitmap = null }
}
