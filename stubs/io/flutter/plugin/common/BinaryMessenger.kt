// Stand-in for Flutter's BinaryMessenger, with no codec: calls and replies cross as objects.
// send is the Dart side's entry: a method call on a channel, answered through result; invoked
// lists what the app invokes on Dart, in order.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val invoked = mutableListOf<Pair<String, MethodCall>>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    /**
     * Only records the call. No reply comes back, whereas Flutter delivers the call to Dart.
     */
    fun invokeMethod(channel: String, call: MethodCall) {
        invoked.add(channel to call)
    }

    // A channel with no handler answers notImplemented, as Flutter does.
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
