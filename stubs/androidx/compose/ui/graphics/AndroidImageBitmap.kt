// Stand-in for Compose for Android's Bitmap.asImageBitmap(): copies the Android bitmap's pixels
// into a Skia image.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    // A one-time pixel copy, unlike Android, which wraps the live Bitmap.
    val argb = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    // An ARGB int laid out little-endian is the bytes B, G, R, A; getPixels gives unpremultiplied colours.
    val bytes = ByteBuffer.allocate(argb.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asIntBuffer().put(argb) }.array()
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    return Image.makeRaster(info, bytes, width * 4).toComposeImageBitmap()
}
