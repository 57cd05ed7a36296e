// Stand-in for Flutter's MethodChannel and MethodCall, with no codec: calls and replies cross
// the BinaryMessenger as objects.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks error, which Flutter's MethodChannel.Result also declares.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeMethod(name, MethodCall(method, arguments))
}

class MethodCall(val method: String, val arguments: Any?) {
    // An argument of a map's arguments, or null.
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
