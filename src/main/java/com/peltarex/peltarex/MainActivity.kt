/*
 * Wires the native side into the Flutter engine each time the activity configures it. WgNative is
 * attached and the notice poll scheduled first. Then one handler answers Dart's calls on the
 * notices channel. Taps are forwarded from two places: the launching intent, checked at the end of
 * configuration, and any later intent, through onNewIntent. The channel is kept in a field so
 * handTap can reach it; until configureFlutterEngine runs that field is null, and handTap then
 * sends nothing.
 */
package com.peltarex.peltarex

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: joins WgNative and Notices to the Flutter engine. On "peltarex/notices":
 *
 *   fetch{}          the new notices as JSON strings, without notifications.
 *   showLocal{json}  posts that notice as a notification when allowed.
 *   canNotify{}      whether notifications may be posted.
 *
 * A tapped notice's JSON is handed to Dart as "tap", at launch and while running.
 */
class MainActivity : FlutterActivity() {
    private var notices: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        WgNative.attach(this, messenger)
        Notices.schedule(this)
        val ch = MethodChannel(messenger, "peltarex/notices")
        notices = ch
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                // Network work runs off the main thread; the reply is posted back to it.
                "fetch" -> Thread {
                    val list = Notices.fetch(applicationContext, false).map { it.toString() }
                    // result is replied to only on the main thread, so the worker thread hands the
                    // list back with runOnUiThread instead of answering directly.
                    runOnUiThread { result.success(list) }
                }.start()
                "showLocal" -> {
                    call.argument<String>("json")?.let { Notices.showLocal(this, it) }
                    // Replies null whether or not a json argument came, so a call without one is
                    // silently a no-op.
                    result.success(null)
                }
                "canNotify" -> result.success(Notices.canNotify(this))
                else -> result.notImplemented()
            }
        }
        // Checked only after the channel is stored, so a tap that launched the app finds the
        // channel and reaches Dart.
        handTap(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handTap(intent)
    }

    private fun handTap(intent: Intent?) {
        if (intent?.action == Notices.ACTION_TAP) {
            // A tap intent without a notice extra is dropped.
            intent.getStringExtra("notice")?.let { notices?.invokeMethod("tap", it) }
        }
    }
}
