// Stand-in for the Flutter engine's MethodCall, which can't be had here: only the members that
// ImageutilPlugin calls. The engine builds it from what the Dart side sends.
package io.flutter.plugin.common

/**
 * Takes only a Map, unlike Flutter's, which also allows null.
 */
class MethodCall(val method: String, val arguments: Map<String, Any?>) {

  /** The argument under key, or null when the Dart side sent none. */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = arguments[key] as T?
}
