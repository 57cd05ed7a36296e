/*
 * Robolectric tests of the notice poll against a NoticeServer on localhost. They cover the
 * scheduled WorkManager job, update notices that wait for a verified APK, and the fetch, showLocal
 * and canNotify calls from Dart. The host comes from the net_host key in the Flutter preferences.
 * Posted titles are read from the shadow NotificationManager, and the seen counter from the
 * peltarex_notices preferences.
 */
package com.peltarex.peltarex

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = NoticeServer()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val state = context.getSharedPreferences("peltarex_notices", 0)

    @Before
    fun pointAtLocalhost() {
        // commit writes synchronously, so the host is in place before the test body runs.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.net_host", "localhost").commit()
    }

    @After
    fun stop() = server.close()

    /**
     * Sorted so checks don't depend on posting order.
     */
    private fun posted() = shadowOf(manager).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.sorted()

    @Test
    fun pollRecordsThenPostsTheLastThreeNewNotices() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // No items: the first poll posts nothing and only records 10 as seen.
        server.notices(10)
        launch()
        val schedule = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("peltarex_notices").get() }
        val work = schedule().single()
        Robolectric.buildActivity(MainActivity::class.java).setup() // KEEP: a second start leaves the schedule
        assertEquals(listOf(work.id), schedule().map { it.id })
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // One run of the poll: its period has passed and the network is connected.
        val poll = { driver.setPeriodDelayMet(work.id); driver.setAllConstraintsMet(work.id) }
        poll()
        assertEquals(listOf<String>(), posted())
        assertEquals(10L, state.getLong("seen", -1L))

        // With seen at 10 and latest at 14, four notices are new, but only the three highest ids
        // are posted.
        server.notices(14, notice(11), notice(12), notice(13), notice(14))
        poll()
        assertEquals(listOf("t12", "t13", "t14"), posted())

        manager.cancelAll()
        // Nothing newer than 14 arrives, so after cancelAll nothing is posted again.
        poll()
        assertEquals(listOf<String>(), posted())
    }

    @Test
    fun updateNoticeWaitsForAVerifiedApk() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // seen starts at 10, so ids 11 to 13 are new.
        state.edit().putLong("seen", 10L).commit()
        server.notices(13, notice(11, "update", 5), notice(12, "update", 6), notice(13))
        server.latest = JSONObject().put("versionCode", 6).put("sha256", "0".repeat(64))
            .put("apk_url", "https://localhost/files/peltarex-6.apk")
        // The all-zero hash does not match the APK, so nothing is returned or posted. seen
        // advances only to 11, which leaves 12 and 13 new for the next fetch.
        assertEquals(listOf<JSONObject>(), Notices.fetch(context, true))
        assertEquals(listOf<String>(), posted())
        assertEquals(11L, state.getLong("seen", -1L))

        server.latest.put("sha256", server.apkSha)
        // With the matching hash, 12 and 13 are returned and posted, and the APK is saved under
        // files/update with the URL's file name.
        assertEquals(listOf(12L, 13L), Notices.fetch(context, true).map { it.getLong("id") })
        assertEquals(listOf("t12", "t13"), posted())
        assertArrayEquals(server.apk, File(context.filesDir, "update/peltarex-6.apk").readBytes())

        // A latest reply without apk_url: with no newer build the update is shown, with one it waits.
        server.notices(15, notice(14, "update", 7), notice(15))
        server.latest = JSONObject().put("versionCode", 5)
        // Latest is 5, below the notice's 7, so 14 comes with 15.
        assertEquals(listOf(14L, 15L), Notices.fetch(context, true).map { it.getLong("id") })
        server.notices(16, notice(16, "update", 7))
        server.latest.put("versionCode", 7)
        // Latest 7 now meets the notice's 7 with no apk_url, so 16 waits and seen stays at 15.
        assertEquals(listOf<JSONObject>(), Notices.fetch(context, true))
        assertEquals(15L, state.getLong("seen", -1L))
    }

    @Test
    fun dartFetchesShowsAndAsksToNotify() {
        state.edit().putLong("seen", 10L).commit()
        server.notices(12, notice(11), notice(12))
        val app = launch().get()
        // false until POST_NOTIFICATIONS is granted on the next line.
        assertEquals(false, app.call(NOTICES, "canNotify"))
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, app.call(NOTICES, "canNotify"))
        // Each item crosses as a JSON string.
        val fetched = app.call(NOTICES, "fetch") as List<*>
        assertEquals(listOf(11L, 12L), fetched.map { JSONObject(it as String).getLong("id") })
        // fetch from Dart posts nothing, even with permission granted.
        assertEquals(listOf<String>(), posted())
        app.call(NOTICES, "showLocal", mapOf("json" to fetched[0]))
        assertEquals(listOf("t11"), posted())
    }
}
