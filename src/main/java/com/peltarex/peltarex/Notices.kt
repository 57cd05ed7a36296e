/*
 * Polls a notices API and turns new notices into system notifications, staging a newer APK first
 * for notices of kind "update". fetch keeps a cursor of the highest handled notice id in shared
 * preferences and sends only ids above it. Every request goes through readAny, which tries each
 * host directly and then through a local HTTP proxy. prepareUpdate downloads into a .part file and
 * moves it into place only when its SHA-256 matches the server's value. fetch is synchronized, so
 * two calls cannot race on the cursor.
 */
package com.peltarex.peltarex

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// اطلاعیه‌ها را از سرور می‌خواند، به‌صورت اعلان نشان می‌دهد و برای اطلاعیهٔ
// به‌روزرسانی، APK تازه را دانلود و با sha256 می‌سنجد.
object Notices {

    private const val MAIN = "service-main.example"
    private const val URL_BASE = "https://$MAIN/api/app/notices"
    private const val PREFS = "peltarex_notices"
    private const val CHANNEL = "peltarex_notices"
    const val ACTION_TAP = "com.peltarex.peltarex.NOTICE"

    fun schedule(context: Context) {
        // The job runs every 30 minutes, and only while a network is connected. KEEP leaves an
        // already enqueued job of the same name untouched, so calling this on every start does not
        // reset its timer.
        val req = PeriodicWorkRequest.Builder(NoticeWorker::class.java, 30, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("peltarex_notices", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    // اطلاعیه‌های جدیدتر از آخرین شناسهٔ دیده‌شده را می‌خواند، نشانگر را جلو
    // می‌برد و در صورت درخواست، اعلان می‌سازد.
    @Synchronized
    fun fetch(context: Context, showNotifications: Boolean): List<JSONObject> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // -1 means nothing has ever been fetched, which triggers the fresh-install branch below.
        val lastSeen = prefs.getLong("seen", -1L)
        // The after parameter is clamped to 0, so a first run with cursor -1 sends after=0.
        val raw = readAny(context, "/api/app/notices?platform=android&after=${maxOf(lastSeen, 0L)}")
            ?: return emptyList()
        val data = JSONObject(raw)
        val latest = data.optLong("latest", 0L)
        val items = data.optJSONArray("items") ?: JSONArray()
        // On a fresh install only the cursor is stored, set to the server's latest id, so older
        // notices are never shown.
        if (lastSeen < 0L) { // نصبِ تازه: فقط نشانگر ثبت می‌شود، بدون اعلان
            prefs.edit().putLong("seen", latest).apply()
            return emptyList()
        }
        val currentVersion = myVersion(context)
        val pending = mutableListOf<JSONObject>()
        var seen = lastSeen
        for (i in 0 until items.length()) {
            val n = items.getJSONObject(i)
            val id = n.optLong("id", 0L)
            // Ids at or below the stored cursor are skipped even if the server returns them.
            if (id <= lastSeen) continue
            val neededVersion = if (n.isNull("version_code")) 0L else n.optLong("version_code", 0L)
            // Update notices already satisfied by the installed build are consumed silently. For
            // example, version_code 40 with installed 42 moves the cursor past the notice, but it
            // is not returned.
            if (n.optString("kind") == "update" && neededVersion > 0 && currentVersion >= neededVersion) {
                seen = maxOf(seen, id)
                continue
            }
            // The APK is prepared only when notifications are shown. When showNotifications is
            // false, update notices pass straight into the result.
            if (
                showNotifications &&
                n.optString("kind") == "update" &&
                !prepareUpdate(context, currentVersion)
            ) {
                // تا کشفِ بعدی نگه داشته شود و اعلانِ آمادگی هرگز جعل نشود.
                break
            }
            // Because of the break above, seen stops below a failed update's id, so that notice
            // and everything after it are retried on the next run.
            seen = maxOf(seen, id)
            pending.add(n)
        }
        // اگر فهرست خالی است، نشانگر را تا آخرین شناسهٔ سرور جلو ببر.
        val finalSeen = if (items.length() == 0) maxOf(seen, latest) else seen
        prefs.edit().putLong("seen", finalSeen).apply()
        if (showNotifications) {
            // فقط سه مورد آخر نمایش داده می‌شود
            pending.takeLast(3).forEach { show(context, it) }
        }
        return pending
    }

    // میزبانِ ذخیره‌شده در تنظیماتِ فلاتر (اگر معتبر باشد) به‌اضافهٔ میزبان‌های داخلی.
    private fun hosts(context: Context): List<String> {
        val live = try {
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.net_host", null)
        } catch (_: Exception) {
            null
        }
        // A stored host is used only if it is 4 to 253 characters of lowercase letters, digits,
        // dots or hyphens. distinct keeps it ahead of the built-in hosts.
        val recorded = live?.takeIf { it.matches(Regex("^[a-z0-9.-]{4,253}$")) }
        val builtins = listOf("service-main.example", "mirror-a.example", "mirror-b.example")
        return (listOfNotNull(recorded) + builtins).distinct()
    }

    private fun ours(context: Context, host: String): Boolean =
        host.removePrefix("www.") in hosts(context)

    /**
     * The first body that read accepts wins. The order is each host direct, then the same host
     * through the proxy. Null means every attempt failed.
     */
    private fun readAny(context: Context, path: String): String? {
        for (host in hosts(context)) {
            val url = URL("https://$host$path")
            read(url, null)?.let { return it }
            // اگر مسیرِ مستقیم جواب نداد، از پروکسیِ محلیِ تونل امتحان می‌شود.
            read(url, tunnelProxy)?.let { return it }
        }
        return null
    }

    // پروکسیِ HTTP محلیِ تونل
    private val tunnelProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 10872))

    // فقط وقتی سرور نسخهٔ تازه‌تری اعلام کند APK دانلود می‌شود و با sha256
    // همان پاسخ سنجیده می‌شود.
    private fun prepareUpdate(context: Context, currentVersion: Long): Boolean {
        // Any os.arch value containing "64" selects the 64-bit ARM build.
        val abi = if ((System.getProperty("os.arch") ?: "").contains("64"))
            "arm64-v8a" else "armeabi-v7a"
        val raw = readAny(context, "/api/app/android/latest?abi=$abi") ?: return false
        val info = JSONObject(raw)
        val latest = info.optLong("versionCode", 0L)
        val expectedSha = info.optString("sha256")
        val apkUrl = runCatching { URL(info.optString("apk_url")) }.getOrNull()
        // This returns true before the URL and hash are checked, because nothing newer means
        // nothing needs downloading.
        if (latest <= currentVersion) return true
        // فقط آدرسِ https روی میزبان‌های خودی پذیرفته می‌شود.
        if (apkUrl == null || apkUrl.protocol != "https" || !ours(context, apkUrl.host)) return false
        if (!expectedSha.matches(Regex("^[0-9a-f]{64}$"))) return false

        val dir = java.io.File(context.filesDir, "update").apply { mkdirs() }
        val target = java.io.File(dir, "peltarex-$latest.apk")
        // A file already downloaded with a matching hash is reused without any network access.
        if (target.isFile && sha256(target) == expectedSha) return true
        // Everything else in the directory is removed, including leftover .part files from earlier
        // attempts.
        dir.listFiles()?.forEach { it.delete() } // فایل‌های قبلی پاک می‌شوند
        val temp = java.io.File(dir, "peltarex-$latest.apk.part")
        // The announced host comes first, then the known hosts. Each keeps the announced path and
        // query, and is tried direct and then through the proxy, so three distinct hosts give six
        // attempts.
        val candidates = (listOf(apkUrl.host) + hosts(context))
            .distinct()
            .flatMap { host ->
                val url = URL("https", host, apkUrl.file)
                listOf(url to null, url to tunnelProxy)
            }

        for ((url, proxy) in candidates) {
            try {
                val conn = (if (proxy == null) url.openConnection() else url.openConnection(proxy)) as HttpURLConnection
                try {
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 60_000
                    conn.setRequestProperty("User-Agent", "PeltarexApp/1.0 (Android)")
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        conn.inputStream.use { input ->
                            temp.outputStream().use { output -> input.copyTo(output) }
                        }
                        conn.disconnect()
                        // فقط فایلی با چک‌سامِ درست پذیرفته می‌شود.
                        if (sha256(temp) == expectedSha && temp.renameTo(target)) return true
                    }
                    else {
                        conn.disconnect()
                        continue
                    }
                } catch (e: Throwable) {
                    conn.disconnect()
                    throw e
                }
            } catch (_: Exception) {
            }
            // This is reached after every failed attempt, so no partial file carries over into the
            // next candidate.
            temp.delete()
        }
        return false
    }

    private fun sha256(file: java.io.File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun read(url: URL, proxy: Proxy?): String? {
        val conn = (if (proxy == null) url.openConnection()
            else url.openConnection(proxy)) as HttpURLConnection
        return try {
            conn.connectTimeout = 12_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "PeltarexApp/1.0 (Android)")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // Only a body that starts with "{" is accepted, so any other 200 response makes
            // readAny move on.
            if (body.trimStart().startsWith("{")) body else null
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun myVersion(context: Context): Long {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28. Older releases only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    fun canNotify(context: Context): Boolean {
        // On API 33 and above the runtime permission is checked first, then the app-level
        // notification switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // نمایشِ یک اطلاعیه از متنِ JSON
    fun showLocal(context: Context, json: String) = show(context, JSONObject(json))

    private fun show(context: Context, n: JSONObject) {
        if (!canNotify(context)) return
        // Creating the channel on every call is harmless: recreating an existing channel does not
        // change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "پیام‌های ناویرو", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // toInt keeps only the low 32 bits of the id. The result is both the notification id,
        // under the tag "notice", and the PendingIntent request code, so each notice keeps its own
        // extras and a repeated id replaces the earlier notification.
        val id = n.optLong("id", 0L).toInt()
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_TAP
            putExtra("notice", n.toString())
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_peltarex)
            .setColor(0xFFE2B250.toInt()) // رنگ برند روی نوار اعلان
            .setContentTitle(n.optString("title"))
            .setContentText(n.optString("body"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.optString("body")))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // If the system refuses with a SecurityException, the notification is silently skipped.
        try {
            NotificationManagerCompat.from(context).notify("notice", id, notification)
        } catch (_: SecurityException) {
        }
    }
}
