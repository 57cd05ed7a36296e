package com.peltarex.peltarex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.Executors

/**
 * WireGuard tunnel driven by the wireguard-android GoBackend, exposed on the "peltarex/wg"
 * MethodChannel:
 *
 *   up{conf}  parse the config and bring the tunnel up. Replies null on success, or an
 *             error string ("<reason>: <message>") on failure.
 *   down{}    tear the tunnel down; always replies true.
 *   isUp{}    whether the tunnel is currently UP.
 *   stats{}   [rxBytes, txBytes] while the tunnel is UP, otherwise null.
 *
 * State changes are pushed back to Dart as "state" calls with the state's name.
 */
object WgNative {
    /**
     * A single thread runs every backend call in order, so up, down and stats never overlap, and
     * the lazy backend in backendOf is only ever created on this thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * MethodChannel replies and invokeMethod are posted here, onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var backend: GoBackend? = null
    private var channel: MethodChannel? = null

    private val tunnel = object : Tunnel {
        override fun getName(): String = "peltarex"
        // The backend may call this off the main thread, so the push to Dart is posted to the main
        // looper.
        override fun onStateChange(newState: Tunnel.State) {
            Log.i("PeltarexWg", "state $newState")
            main.post { notifyState(newState) }
        }
    }

    private fun notifyState(state: Tunnel.State) {
        try {
            channel?.invokeMethod("state", state.name)
        } catch (_: Exception) {}
    }

    /**
     * The backend is created once, on the first call, and reused for the life of the process.
     */
    private fun backendOf(context: Context): GoBackend {
        var b = backend
        if (b == null) {
            b = GoBackend(context.applicationContext)
            backend = b
        }
        return b
    }

    fun attach(context: Context, messenger: BinaryMessenger) {
        val ch = MethodChannel(messenger, "peltarex/wg")
        // A later attach replaces this, so state pushes go only to the most recent channel.
        channel = ch
        ch.setMethodCallHandler { call, result ->
            @Suppress("NAME_SHADOWING")
            val context = context.applicationContext
            when (call.method) {
                "stats" -> worker.execute {
                    // Total received/sent bytes of the tunnel; null when it is down or the
                    // statistics can't be read.
                    try {
                        val b = backendOf(context)
                        if (b.getState(tunnel) != Tunnel.State.UP) {
                            answer(result, null)
                            return@execute
                        }
                        val s = b.getStatistics(tunnel)
                        answer(result, listOf(s.totalRx(), s.totalTx()))
                    } catch (_: Throwable) {
                        answer(result, null)
                    }
                }
                "isUp" -> worker.execute {
                    val up = try { backendOf(context).getState(tunnel) == Tunnel.State.UP } catch (_: Throwable) { false }
                    answer(result, up)
                }
                "down" -> worker.execute {
                    // A failed teardown is only logged, and Dart still gets true.
                    try { backendOf(context).setState(tunnel, Tunnel.State.DOWN, null) } catch (t: Throwable) {
                        Log.w("PeltarexWg", "down failed", t)
                    }
                    answer(result, true)
                }
                "up" -> {
                    // A missing conf becomes an empty string, which reaches Config.parse and comes
                    // back through the error reply.
                    val conf = call.argument<String>("conf") ?: ""
                    worker.execute {
                        try {
                            val cfg = Config.parse(BufferedReader(StringReader(conf)))
                            backendOf(context).setState(tunnel, Tunnel.State.UP, cfg)
                            answer(result, null)
                        } catch (t: Throwable) {
                            Log.w("PeltarexWg", "up failed", t)
                            // The tag is the BackendException reason name, or else the exception's
                            // class name. With a null message only the tag is sent, with no ": ".
                            val tag = (t as? BackendException)?.reason?.name ?: t.javaClass.simpleName
                            answer(result, "$tag${t.message?.let { ": $it" } ?: ""}")
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun answer(result: MethodChannel.Result, value: Any?) {
        // Exceptions thrown by the reply itself are dropped, so a failed reply never crashes the
        // main thread.
        main.post { try { result.success(value) } catch (_: Exception) {} }
    }
}
