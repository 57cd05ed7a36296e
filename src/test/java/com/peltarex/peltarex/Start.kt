/*
 * A manual run that mirrors a real start. WorkManager comes up through the startup provider rather
 * than through launch's test helper. The activity is then built and the four tunnel calls go out
 * in order, printing each reply and any pushes it caused.
 */
package com.peltarex.peltarex

import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The app's start, outside the normal test run (README: mvn test -Dtest=Start -Dconf=FILE):
// Android launches MainActivity, and Dart brings the tunnel up with the WireGuard config FILE.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The host's part: a real build's InitializationProvider starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val conf = File(System.getProperty("conf")).readText()
        var pushed = 0
        // pushed counts the toDart entries already printed, so each call prints only the pushes it
        // caused.
        for ((method, arguments) in listOf("up" to mapOf("conf" to conf), "isUp" to null, "stats" to null, "down" to null)) {
            println("$method -> ${app.call(WG, method, arguments)}")
            app.toDart.drop(pushed).forEach { println("  pushed: $it") }
            pushed = app.toDart.size
        }
        println("canNotify -> ${app.call(NOTICES, "canNotify")}")
    }
}
