package com.ralraro.android.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import java.io.ByteArrayOutputStream

/** JPEG data URL of the bitmap, as the selfie endpoints take it. */
fun bitmapToDataUrl(bmp: Bitmap, quality: Int = 85): String {
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
    // NO_WRAP keeps the base64 on one line, since line breaks inside a data URL would corrupt it.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** The bitmap turned clockwise by [degrees]; 0 gives it back unchanged. */
fun rotateBitmap(bmp: Bitmap, degrees: Int): Bitmap {
    // Any multiple of 360, negatives included, returns the same bitmap object rather than a copy.
    if (degrees % 360 == 0) return bmp
    val m = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
}

/** Decodes a data URL or plain base64 image; null when it is missing or not an image. */
fun decodeBase64ToBitmap(data: String?): Bitmap? = try {
    // Without a "base64," marker the whole string is decoded as plain base64. Malformed input
    // throws and is caught, giving null.
    val bytes = Base64.decode(data?.substringAfter("base64,") ?: return null, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (_: Exception) { null }
