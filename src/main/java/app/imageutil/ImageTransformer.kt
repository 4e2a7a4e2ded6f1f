package app.imageutil

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageTransformer {

  /** Compresses bitmap as PNG when png is true, else as JPEG, at quality 100. */
  fun bitmapToByteArray(bitmap: Bitmap, png: Boolean): ByteArray {
    val out = ByteArrayOutputStream()
    // Quality 100 affects only JPEG; PNG is lossless and ignores the quality argument.
    bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, out)
    return out.toByteArray()
  }
}
