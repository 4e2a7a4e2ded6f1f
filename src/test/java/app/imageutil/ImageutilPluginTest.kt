/*
 * Runs ImageutilPlugin's method calls on Robolectric and checks each reply and written file. Every
 * test goes through call(), which feeds a stub MethodCall to onMethodCall and turns errors and
 * notImplemented into strings, so one assertEquals can check them. Inputs are coloured squares
 * from squares(), encoded by ImageTransformer or copied as raw pixels. Outputs are checked by
 * their first two bytes, by decoded size, and by sampled pixel colours with room for JPEG losses.
 * Files live in a TemporaryFolder that is new for each test.
 */
package app.imageutil

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageutilPluginTest {

  /**
   * JUnit makes a fresh folder before each test and deletes it afterwards, so tests never share
   * files.
   */
  @get:Rule val dir = TemporaryFolder()

  /** Calls the plugin as the engine does, checks that it replied exactly once, and returns that reply. */
  private fun call(method: String, args: Map<String, Any?>): Any? {
    // Every reply is collected rather than kept as the last one, so a call that answers twice or
    // never fails the size check below.
    val replies = mutableListOf<Any?>()
    val result = object : MethodChannel.Result {
      override fun success(result: Any?) { replies.add(result) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // This is the same text that the tests expect, for example "error 400: missing 'path'
        // param".
        replies.add("error $errorCode: $errorMessage")
      }
      override fun notImplemented() { replies.add("not implemented") }
    }
    ImageutilPlugin().onMethodCall(MethodCall(method, args), result)
    // The reply must already be there when onMethodCall returns; a reply sent later would count as
    // zero replies.
    assertEquals(1, replies.size)
    return replies[0]
  }

  /** Squares of side size, one for each colour, left to right. */
  private fun squares(size: Int, vararg colours: Int): Bitmap {
    // The squares sit in one row, so squares(20, RED, BLUE) is 40 by 20.
    val bitmap = Bitmap.createBitmap(size * colours.size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    colours.forEachIndexed { i, colour ->
      canvas.save()
      // Square i covers x from i*size to (i+1)*size; for i=1 and size=20 that is 20 to 40.
      // restore() drops the clip before the next square.
      canvas.clipRect(i * size, 0, (i + 1) * size, size)
      canvas.drawColor(colour)
      canvas.restore()
    }
    return bitmap
  }

  /**
   * Only the first two signature bytes are compared: 0x89 'P' for PNG, and FF D8 (start of image)
   * for JPEG.
   */
  private fun assertPng(bytes: ByteArray) =
    assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), bytes.copyOf(2))

  private fun assertJpeg(bytes: ByteArray) =
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))

  /** Checks a pixel's colour with room for JPEG's losses. */
  private fun assertColour(expected: Int, bitmap: Bitmap, x: Int, y: Int) {
    val actual = bitmap.getPixel(x, y)
    // The shifts 0, 8, 16 and 24 pick blue, green, red and alpha in turn, and each may differ by
    // up to 24.
    assertTrue(
      "pixel ($x, $y): expected %08x, got %08x".format(expected, actual),
      (0..24 step 8).all { abs((expected ushr it and 0xFF) - (actual ushr it and 0xFF)) <= 24 }
    )
  }

  private fun decode(bytes: Any?, width: Int, height: Int): Bitmap {
    // If the reply is an error string, the cast fails before any size check.
    val bitmap = BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size)
    assertEquals(width to height, bitmap.width to bitmap.height)
    return bitmap
  }

  @Test
  fun padImageCentresTheSourceOnBlack() {
    val path = dir.newFile("source.png")
    path.writeBytes(ImageTransformer.bitmapToByteArray(squares(40, Color.RED), true))
    val dest = File(dir.root, "padded.jpg")
    // A 40 by 40 red source centred in 100 by 60 covers x 30 to 70 and y 10 to 50, so (50, 30) is
    // red and the three other sampled points are padding.
    val args = mapOf(
      "path" to path.path, "dest" to dest.path, "destWidth" to 100, "destHeight" to 60,
      "srcWidth" to 40, "srcHeight" to 40
    )
    assertEquals(null, call("pad_image", args))
    val padded = decode(dest.readBytes().also { assertJpeg(it) }, 100, 60)
    assertColour(Color.BLACK, padded, 10, 30)
    assertColour(Color.BLACK, padded, 50, 5)
    assertColour(Color.RED, padded, 50, 30)
    assertColour(Color.BLACK, padded, 90, 30)
  }

  @Test
  fun padImageNamesEachMissingParam() {
    val args = mapOf(
      "path" to "a.png", "dest" to "b.jpg", "destWidth" to 1, "destHeight" to 1,
      "srcWidth" to 1, "srcHeight" to 1
    )
    // Each call drops exactly one key and expects that key's name in the error.
    for (key in args.keys) {
      assertEquals("error 400: missing '$key' param", call("pad_image", args - key))
    }
  }

  @Test
  fun scaleImageResizesAsPngOrJpeg() {
    val bytes = ImageTransformer.bitmapToByteArray(squares(20, Color.RED, Color.BLUE), false)
    // With no "png" key the reply must be JPEG, as the last line checks.
    val args = mapOf("bytes" to bytes, "length" to bytes.size, "width" to 20, "height" to 10)
    val png = call("scale_image", args + ("png" to true)) as ByteArray
    assertPng(png)
    assertColour(Color.BLUE, decode(png, 20, 10), 15, 5)
    assertJpeg(call("scale_image", args) as ByteArray)
  }

  @Test
  fun splitSpriteWritesEachFrameToItsPath() {
    val bytes = ImageTransformer.bitmapToByteArray(squares(16, Color.RED, Color.BLUE), true)
    val paths = listOf(File(dir.root, "0.png"), File(dir.root, "1.png"))
    // The 32 by 16 sheet holds two 16-pixel frames: frame 0 is red and goes to paths[0], frame 1
    // is blue and goes to paths[1].
    val args = mapOf("bytes" to bytes, "width" to 32, "height" to 16, "paths" to paths.map { it.path })
    assertEquals(null, call("split_sprite", args))
    for ((file, colour) in paths.zip(listOf(Color.RED, Color.BLUE))) {
      val frame = file.readBytes().also { assertPng(it) }
      assertColour(colour, decode(frame, 16, 16), 8, 8)
    }
  }

  @Test
  fun cropImageReturnsTheRegion() {
    val bytes = ImageTransformer.bitmapToByteArray(squares(20, Color.RED, Color.BLUE), true)
    // The region x 20 to 39 and y 5 to 14 lies wholly in the blue square, so both its corners are
    // blue.
    val args = mapOf(
      "bytes" to bytes, "length" to bytes.size, "width" to 20, "height" to 10, "left" to 20,
      "top" to 5, "png" to true
    )
    val cropped = decode(call("crop_image", args), 20, 10)
    assertColour(Color.BLUE, cropped, 0, 0)
    assertColour(Color.BLUE, cropped, 19, 9)
  }

  /** crop_rgba's arguments for a red and a blue square of side 20, as raw ARGB_8888 pixels. */
  private fun rgbaArgs(): Map<String, Any?> {
    val sheet = squares(20, Color.RED, Color.BLUE)
    // byteCount is 40*20*4 = 3200 bytes, and copyPixelsToBuffer fills it with the sheet's pixels
    // in ARGB_8888 layout.
    val buffer = ByteBuffer.allocate(sheet.byteCount)
    sheet.copyPixelsToBuffer(buffer)
    return mapOf(
      "bytes" to buffer.array(), "length" to sheet.byteCount, "srcWidth" to 40,
      "srcHeight" to 20, "width" to 20, "height" to 10, "left" to 20, "top" to 5
    )
  }

  @Test
  fun cropRgbaReturnsTheRegionAsPngOrJpeg() {
    val args = rgbaArgs()
    val png = call("crop_rgba", args + ("png" to true)) as ByteArray
    assertPng(png)
    assertColour(Color.BLUE, decode(png, 20, 10), 0, 0)
    val jpeg = call("crop_rgba", args) as ByteArray
    assertJpeg(jpeg)
    assertColour(Color.BLUE, decode(jpeg, 20, 10), 10, 5)
  }

  @Test
  fun cropRgbaRoundsCornersIntoTransparentPng() {
    // roundCorner gives a PNG even with no "png" key; its corners are fully transparent and its
    // centre is exactly blue.
    val bytes = call("crop_rgba", rgbaArgs() + ("roundCorner" to 4)) as ByteArray
    assertPng(bytes)
    val rounded = decode(bytes, 20, 10)
    assertEquals(0, Color.alpha(rounded.getPixel(0, 0)))
    assertEquals(0, Color.alpha(rounded.getPixel(19, 9)))
    assertEquals(Color.BLUE, rounded.getPixel(10, 5))
  }

  @Test
  fun cropRgbaRepliesErrorForShortBuffer() {
    val args = rgbaArgs()
    // A buffer of 3199 bytes, one short of 40*20*4, must be refused with a 404 error.
    val short = (args["bytes"] as ByteArray).copyOf(40 * 20 * 4 - 1)
    assertEquals("error 404: Error converting RGBA to Bitmap", call("crop_rgba", args + ("bytes" to short)))
  }

  @Test
  fun getImageSizeSwapsForQuarterTurn() {
    val file = dir.newFile("photo.jpg")
    file.writeBytes(ImageTransformer.bitmapToByteArray(squares(20, Color.RED, Color.BLUE), false))
    // The JPEG is 40 by 20, and its EXIF tag marks a quarter turn.
    ExifInterface(file.path).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    // The reply is "width/height"; with rotationCheck true, the quarter turn swaps the two
    // numbers.
    assertEquals("40/20", call("get_image_size", mapOf("path" to file.path, "rotationCheck" to false)))
    assertEquals("20/40", call("get_image_size", mapOf("path" to file.path, "rotationCheck" to true)))
  }

  @Test
  fun getImageSizeNeedsPath() {
    assertEquals("error 404: Path not found", call("get_image_size", mapOf("rotationCheck" to true)))
  }

  @Test
  fun unknownMethodIsNotImplemented() {
    // A method name the plugin does not handle gets notImplemented, not an error.
    assertEquals("not implemented", call("rotate_image", emptyMap()))
  }
}
