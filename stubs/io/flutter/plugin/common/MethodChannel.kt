// Stand-in for the Flutter engine's MethodChannel, which can't be had here: only the handler and
// reply types that ImageutilPlugin uses. The engine calls the handler and sends the reply to Dart.
package io.flutter.plugin.common

/**
 * Unlike Flutter's, whose constructor needs a messenger and name.
 */
class MethodChannel {

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }
}
