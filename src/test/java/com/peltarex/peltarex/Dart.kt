/*
 * Test helpers that play Dart's part against the stub messenger. launch initializes WorkManager
 * before setup, since setup runs configureFlutterEngine, which schedules the poll. call sends a
 * method call and pumps the main looper until the handler replies. toDart reads back, in order,
 * what the app sent to Dart.
 */
package com.peltarex.peltarex

import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The Dart side of MainActivity's engine, for the tests and the start.

const val WG = "peltarex/wg"
const val NOTICES = "peltarex/notices"

/**
 * Marks a notImplemented reply, so tests can tell it from a null success with assertSame.
 */
object NotImplemented

/**
 * Private sentinel for no reply yet, so no real reply, null included, can be mistaken for it.
 */
private object Waiting

// Android starts MainActivity; WorkManager's host is work-testing, run in line.
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(),
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

// Sends a method call to the app and runs the main looper until it replies.
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Any? {
    var reply: Any? = Waiting
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun notImplemented() { reply = NotImplemented }
    })
    // fetch replies from its own thread through runOnUiThread, so the reply lands only when the
    // paused main looper is idled. The loop sleeps and idles in turn, and throws once 30 seconds
    // pass.
    val deadline = System.currentTimeMillis() + 30_000
    while (reply === Waiting) {
        check(System.currentTimeMillis() < deadline) { "no reply to $method" }
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return reply
}

// What the app invoked on Dart, as "channel method arguments".
val MainActivity.toDart: List<String>
    get() = flutterEngine.dartExecutor.binaryMessenger.invoked.map { (ch, c) -> "$ch ${c.method} ${c.arguments}" }
