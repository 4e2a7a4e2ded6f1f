package app.imageutil

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the part of the Flutter engine, which can't run here. It calls ImageutilPlugin
 * with -Dmethod and the arguments given as JSON in -Dargs, and prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class ImageutilExample {

  @Test
  fun run() {
    // Without -Dargs the plugin gets an empty argument map.
    val json = JSONObject(System.getProperty("args") ?: "{}")
    val args = json.keys().asSequence().associateWith { toArgument(json.get(it)) }
    val reply = object : MethodChannel.Result {
      override fun success(result: Any?) {
        if (result is ByteArray) {
          val out = System.getProperty("out")
          // A byte reply needs -Dout; with it unset, File(null) throws NullPointerException.
          File(out).writeBytes(result)
          println("${result.size} bytes written to $out")
        } else {
          println(result)
        }
      }

      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        println("error $errorCode: $errorMessage")

      override fun notImplemented() = println("not implemented")
    }
    // -Dmethod must be set, since MethodCall takes a non-null method name.
    ImageutilPlugin().onMethodCall(MethodCall(System.getProperty("method"), args), reply)
  }

  // Whole numbers come as Int and true/false as Boolean; an array is a List<String>, and a
  // string starting with @ is that file's bytes.
  private fun toArgument(value: Any): Any = when {
    // getString turns every element into text, so [1, 2] arrives as "1" and "2".
    value is JSONArray -> List(value.length()) { value.getString(it) }
    value is String && value.startsWith("@") -> File(value.substring(1)).readBytes()
    else -> value
  }
}
