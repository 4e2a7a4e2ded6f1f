/*
 * Answers Flutter method-channel calls that pad, scale, crop, mask, split and measure images on
 * Android, and replies through the MethodChannel.Result. onMethodCall switches on the method name,
 * with one branch per operation. Each branch reads its arguments by the keys in the companion
 * object, builds or transforms a Bitmap, and then writes files or returns encoded bytes. pad_image
 * reports missing arguments as "400" errors, while decode and I/O failures reply "404". Other
 * branches use `!!` for required arguments or default missing numbers to 0.
 */
package app.imageutil

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Calls share no state: every branch builds its own bitmaps, and the companion object holds only
 * constant keys.
 */
class ImageutilPlugin : MethodChannel.MethodCallHandler {

  /**
   * Method names not matched below are answered with notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      PAD_IMAGE -> {
        val path = call.argument<String>(PATH)
        val dest = call.argument<String>(DEST)
        val destWidth = call.argument<Int>(DEST_WIDTH)
        val destHeight = call.argument<Int>(DEST_HEIGHT)
        val srcWidth = call.argument<Int>(SRC_WIDTH)
        val srcHeight = call.argument<Int>(SRC_HEIGHT)
        // Arguments are checked in a fixed order, and only the first missing one is reported.
        if (path == null) {
          result.error("400", "missing 'path' param", null)
        } else if (dest == null) {
          result.error("400", "missing 'dest' param", null)
        } else if (destWidth == null) {
          result.error("400", "missing 'destWidth' param", null)
        } else if (destHeight == null) {
          result.error("400", "missing 'destHeight' param", null)
        } else if (srcWidth == null) {
          result.error("400", "missing 'srcWidth' param", null)
        } else if (srcHeight == null) {
          result.error("400", "missing 'srcHeight' param", null)
        } else {
          try {
            // decodeFile gives null for an unreadable or undecodable file, and throwing
            // IOException sends that case to the same "404" reply as a failed write.
            val source = BitmapFactory.decodeFile(path) ?: throw IOException("Cannot decode $path")
            val bitmap = Bitmap.createBitmap(destWidth, destHeight, source.config)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            // The whole canvas is filled black first, so any area the source does not cover stays
            // black in the JPEG.
            paint.color = Color.BLACK
            canvas.drawRect(
              0f,
              0f,
              bitmap.width.toFloat(),
              bitmap.height.toFloat(),
              paint
            )
            // Centring offset: a 1080x1920 canvas with a 1080x1080 source gives left = 0 and top =
            // (1920 - 1080) / 2 = 420. Integer division drops a half pixel on odd differences, and
            // a source larger than the canvas gives a negative offset that clips its edges.
            val left = (bitmap.width - srcWidth) / 2
            val top = (bitmap.height - srcHeight) / 2
            // A null source rect draws the whole decoded image stretched into the srcWidth x
            // srcHeight destination, so those arguments set the drawn size, whatever size the file
            // decodes to.
            canvas.drawBitmap(
              source,
              null,
              Rect(left, top, left + srcWidth, top + srcHeight),
              null
            )
            // `use` closes the stream even if compress throws. An existing file at dest is
            // overwritten.
            FileOutputStream(File(dest)).use { out ->
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            result.success(null)
          } catch (e: IOException) {
            Log.e("ImageutilPlugin", "Error padding image", e)
            result.error("404", "Error padding image", null)
          }
        }
      }
      SCALE_IMAGE -> {
        // bytes and length must be present, because `!!` throws here outside any catch. Only the
        // first `length` bytes are decoded.
        val imageByteArray = call.argument<ByteArray>(BYTES)!!
        val length = call.argument<Int>(LENGTH)!!
        // A missing width or height becomes 0.
        val width = call.argument<Int>(WIDTH) ?: 0
        val height = call.argument<Int>(HEIGHT) ?: 0
        val png = call.argument<Boolean>(PNG) ?: false
        // A null from decodeByteArray means the bytes are undecodable, and is replied as an error.
        var bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, length)
          ?: return result.error("404", "Error scaling image", null)
        // Scaling ignores aspect ratio: a 400x300 image scaled to 100x100 is squashed. Passing
        // true applies filtering while scaling.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        var byteArrayOutputStream: ByteArrayOutputStream? = null
        // Buffer to store the compressed image bytes
        val compressedImageBytes: ByteArray?
        // Create a ByteArrayOutputStream to hold the compressed image
        try {
          byteArrayOutputStream = ByteArrayOutputStream()
          // PNG keeps alpha and ignores the quality value. JPEG drops alpha.
          if (png) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
          } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
          }

          // Convert the compressed image to a byte array
          compressedImageBytes = byteArrayOutputStream.toByteArray()
        } finally {
          if (byteArrayOutputStream != null) {
            try {
              byteArrayOutputStream.close()
            } catch (e: IOException) {
              Log.e("cropImage", "ByteArrayOutputStream was not closed")
            }
          }
        }
        // Replies with the encoded bytes of the scaled image.
        result.success(compressedImageBytes)
      }


      "split_sprite" -> {
        val imageByteArray = call.argument<ByteArray>(BYTES)!!
        // Unlike scale_image and crop_image, the length comes from the array itself, not from an
        // argument.
        val length =  imageByteArray.size
        val width = call.argument<Int>(WIDTH)!!
        val height = call.argument<Int>(HEIGHT)!!
        // One output path per frame: the number of frames is paths.size, not something derived
        // from the image width.
        val paths = call.argument<List<String>>(PATHS)!!
        val bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, length)
          ?: return result.error("404", "Error split sprite", null)

        try{
          // Each frame is a square of side `height`, laid out left to right
          for((index,path) in paths.withIndex()){
            // Frame i covers x from i*height to (i+1)*height. With height 64, frame 2 is taken
            // from x 128 to 192.
            val rec = Rect(index*height, 0, (index+1)*height, height)
            // ARGB_8888 keeps transparency, so the PNG frames preserve alpha.
            val output = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            canvas.drawBitmap(bitmap, rec, Rect(0, 0, height, height), null)
            FileOutputStream(File(path)).use { out ->
              output.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
          }
          // Success is sent only after every frame is written. An IOException partway through
          // still leaves the earlier frame files on disk and replies "404".
          result.success(null)
        }catch (e: IOException) {
          Log.e("ImageutilPlugin", "Error split sprite", e)
          result.error("404", "Error split sprite", null)
        }
      }
      CROP_IMAGE -> {
        val imageByteArray = call.argument<ByteArray>(BYTES)!!
        val length = call.argument<Int>(LENGTH)!!
        val width = call.argument<Int>(WIDTH) ?: 0
        val height = call.argument<Int>(HEIGHT) ?: 0
        val top = call.argument<Int>(TOP) ?: 0
        val left = call.argument<Int>(LEFT) ?: 0
        val png = call.argument<Boolean>(PNG) ?: false
        var bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, length)
          ?: return result.error("404", "Error cropping image", null)
        // createBitmap copies the region starting at (left, top). left + width must fit the
        // decoded width and top + height the decoded height, or the call throws.
        bitmap = Bitmap.createBitmap(bitmap, left, top, width, height)
        var byteArrayOutputStream: ByteArrayOutputStream? = null
        // Buffer to store the compressed image bytes
        val compressedImageBytes: ByteArray?
        // Create a ByteArrayOutputStream to hold the compressed image
        try {
          byteArrayOutputStream = ByteArrayOutputStream()
          if (png) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
          } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
          }

          // Convert the compressed image to a byte array
          compressedImageBytes = byteArrayOutputStream.toByteArray()
        } finally {
          if (byteArrayOutputStream != null) {
            try {
              byteArrayOutputStream.close()
            } catch (e: IOException) {
              Log.e("cropImage", "ByteArrayOutputStream was not closed")
            }
          }
        }
        // Replies with the encoded bytes of the cropped region.
        result.success(compressedImageBytes)
      }
      CROP_RGBA ->{
        val imageByteArray = call.argument<ByteArray>(BYTES)!!
        val length = call.argument<Int>(LENGTH)!!
        val width = call.argument<Int>(WIDTH) ?: 0
        val height = call.argument<Int>(HEIGHT) ?: 0
        val srcWidth = call.argument<Int>(SRC_WIDTH) ?: 0
        val srcHeight = call.argument<Int>(SRC_HEIGHT)  ?: 0
        val top = call.argument<Int>(TOP) ?: 0
        val left = call.argument<Int>(LEFT) ?: 0
        val png = call.argument<Boolean>(PNG) ?: false
        val roundCorner = call.argument<Int>(ROUND_CORNER) ?: 0
        // The bytes are raw pixels, not an encoded image. copyPixelsFromBuffer needs at least
        // srcWidth * srcHeight * 4 bytes; for example, 100x50 needs 20000.
        val buffer = ByteBuffer.wrap(imageByteArray)
        var bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)

        try {
          // A buffer that is too small makes the copy throw, which is caught and answered with
          // "404" before any cropping.
          bitmap.copyPixelsFromBuffer(buffer)
        } catch (e: Exception) {
          result.error("404", "Error converting RGBA to Bitmap", null)
          return
        }
        // The crop uses source pixel coordinates, under the same bounds rule as crop_image.
        bitmap = Bitmap.createBitmap(bitmap, left, top, width, height)


        // roundCorner is a corner radius in pixels. Zero, a negative value or a missing value
        // skips the masking.
        if(roundCorner > 0){
          Log.i("cropRGBA", "roundCorner: $roundCorner")
          bitmap.setHasAlpha(true)
          // The mask is an opaque black rounded rectangle on a transparent background, and only
          // its alpha is used.
          val mask = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
          mask.setHasAlpha(true)
          val maskCanvas = Canvas(mask)
          val maskPaint = Paint()
          maskPaint.isAntiAlias = true
          maskPaint.style = Paint.Style.FILL
          val bmpRect = Rect(0, 0, bitmap.width, bitmap.height)
          val rectF = RectF(bmpRect)
          maskPaint.color = Color.TRANSPARENT
          maskCanvas.drawColor(Color.TRANSPARENT)
          maskPaint.color = Color.BLACK
          // The same radius is used on both axes, so the corners are circular arcs. A radius of 20
          // on a 200x100 crop rounds each corner with a 20-pixel arc.
          maskCanvas.drawRoundRect(rectF, roundCorner.toFloat(), roundCorner.toFloat(), maskPaint)
          val paint = Paint()
          paint.isAntiAlias = true
          val finalizedBitmap =
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
          finalizedBitmap.setHasAlpha(true)
          val finalBitmapCanvas = Canvas(finalizedBitmap)
          finalBitmapCanvas.drawColor(Color.TRANSPARENT)
          // The mask is drawn first with normal blending. The cropped pixels are drawn over it
          // afterwards.
          finalBitmapCanvas.drawBitmap(mask, bmpRect, bmpRect, paint)

          // SRC_IN keeps the second draw only where the mask already has alpha, so the corners
          // outside the arcs stay transparent. Setting it before the mask draw would leave the
          // mask with nothing beneath it to combine with.
          paint.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

          finalBitmapCanvas.drawBitmap(
            bitmap,
            bmpRect,
            bmpRect,
            paint
          )

          // The masked result is passed with true, not with the caller's png flag.
          result.success(ImageTransformer.bitmapToByteArray(finalizedBitmap, true))
        }else{
          Log.i("cropRGBA", "no roundCorner")
          // Without rounding, the crop is passed with the caller's png flag.
          result.success(ImageTransformer.bitmapToByteArray(bitmap, png))
        }


      }
      GET_IMAGE_SIZE -> {
        val path = call.argument<String>(PATH)
        val rotationCheck: Boolean? = call.argument<Boolean>(ROTATION_CHECK)
        // Both arguments are required, and either one missing replies "404".
        if (path == null || rotationCheck == null) {
          result.error("404", "Path not found", null)
        } else {
          val options = BitmapFactory.Options()
          // inJustDecodeBounds reads only the header into options without allocating pixels. If
          // the file cannot be decoded, outWidth and outHeight stay -1, and the reply is "-1/-1".
          options.inJustDecodeBounds = true
          BitmapFactory.decodeFile(path, options)
          val imageHeight = options.outHeight
          val imageWidth = options.outWidth
          if (!rotationCheck) {
            // The reply is the string "width/height", for example "4000/3000".
            result.success("$imageWidth/$imageHeight")
          } else {
            try {
              val exifInterface = ExifInterface(path)
              val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
              // For 90 or 270 degree rotation the size is swapped to the displayed orientation. A
              // 4000x3000 photo tagged ROTATE_90 replies "3000/4000".
              if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                result.success("$imageHeight/$imageWidth")
              } else {
                result.success("$imageWidth/$imageHeight")
              }
            } catch (e: IOException) {
              Log.e("ImageutilPlugin", "Error getting image orientation", e)
              result.success("$imageWidth/$imageHeight")
            }
          }
        }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * These are the argument keys and method names the Dart side must send. "split_sprite" is
   * matched as a literal in the when branch instead.
   */
  companion object {
    private const val BYTES = "bytes"
    private const val LENGTH = "length"
    private const val WIDTH = "width"
    private const val HEIGHT = "height"
    private const val TOP = "top"
    private const val LEFT = "left"
    private const val PNG = "png"
    private const val ROUND_CORNER = "roundCorner"
    private const val PATH = "path"
    private const val DEST = "dest"
    private const val DEST_WIDTH = "destWidth"
    private const val DEST_HEIGHT = "destHeight"
    private const val SRC_WIDTH = "srcWidth"
    private const val SRC_HEIGHT = "srcHeight"

    private const val PATHS = "paths"
    private const val CROP_IMAGE = "crop_image"

    private const val CROP_RGBA = "crop_rgba"
    private const val GET_IMAGE_SIZE = "get_image_size"

    private const val PAD_IMAGE = "pad_image"

    private const val SCALE_IMAGE = "scale_image"
    private const val ROTATION_CHECK = "rotationCheck"
  }
}
