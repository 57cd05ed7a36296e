/*
 * Robolectric tests that drive MainActivity through the stub channels. They cover the WireGuard
 * channel's up, isUp, stats and down against the stub GoBackend, the answers to bad configs and
 * unknown methods, and a notification tap reaching Dart. Each test reads toDart to check what the
 * app pushed to Dart, in order.
 */
package com.peltarex.peltarex

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val conf = """
        [Interface]
        PrivateKey = pyfZCmJtO0wZ0/Q+flLNrXyYLBxBJTIndI7GIeD4AXU=
        [Peer]
        PublicKey = aGOOcv+XXxnu19m6oVUasw6KEDV9VfqG/a0Je6l0zIk=
        AllowedIPs = 0.0.0.0/0
    """.trimIndent()

    @Test
    fun tunnelComesUpReportsAndGoesDown() {
        val app = launch().get()
        assertNull(app.call(WG, "up", mapOf("conf" to conf)))
        assertEquals(true, app.call(WG, "isUp"))
        // The stub GoBackend reports 0 bytes for the config's one peer, so both numbers are 0.
        assertEquals(listOf(0L, 0L), app.call(WG, "stats"))
        assertEquals(true, app.call(WG, "down"))
        assertEquals(false, app.call(WG, "isUp"))
        assertNull(app.call(WG, "stats"))
        assertEquals(listOf("$WG state UP", "$WG state DOWN"), app.toDart)
    }

    @Test
    fun badConfsAndUnknownMethodsAreAnswered() {
        val app = launch().get()
        // Failures come back as success strings naming the exception, and a call with no conf at
        // all still yields BadConfigException.
        assertEquals("BadConfigException: com.wireguard.crypto.KeyFormatException", app.call(WG, "up", mapOf("conf" to "[Interface]\nPrivateKey = nope")))
        assertEquals("BadConfigException", app.call(WG, "up"))
        assertEquals(false, app.call(WG, "isUp"))
        assertSame(NotImplemented, app.call(WG, "restart"))
        // The notices channel's else branch answers unknown methods the same way.
        assertSame(NotImplemented, app.call(NOTICES, "restart"))
        // Failed calls push no state to Dart.
        assertEquals(listOf<String>(), app.toDart)
    }

    @Test
    fun tappedNoticeReachesDartAtLaunchAndWhileRunning() {
        val context = RuntimeEnvironment.getApplication()
        // Granted first because showLocal posts only when notifications are allowed.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val json = """{"id":7,"title":"t7","body":"b7"}"""
        Notices.showLocal(context, json)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the Intent wrapped in the notification's PendingIntent, so launching with
        // it does what a tap does.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(listOf("$NOTICES tap $json"), launch(tap).get().toDart)
        val running = launch()
        // newIntent goes through onNewIntent, the running path into handTap.
        running.newIntent(tap)
        assertEquals(listOf("$NOTICES tap $json"), running.get().toDart)
    }
}
