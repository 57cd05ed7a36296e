/*
 * An HTTPS test server on the loopback address, port 443, that serves the JSON the test last set:
 * notices through notices(), the latest build through the latest field, and a fixed APK body for
 * every other path. Its init also replaces HttpsURLConnection's default socket factory for the
 * whole JVM, so later connections in the process trust this certificate. notice() builds the items
 * fed to notices().
 */
package com.peltarex.peltarex

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

// The notice server on https://localhost, with a self-signed certificate for localhost that
// HttpsURLConnection trusts: notices, the latest build, and any other path the APK.
class NoticeServer : AutoCloseable {
    private var notices = JSONObject()
    var latest = JSONObject()
    val apk = "peltarex apk".toByteArray()
    /**
     * Lowercase hex SHA-256 of apk, two digits per byte (0x0a gives "0a"); tests set it as
     * latest's sha256 so the download verifies.
     */
    val apkSha: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /**
     * Fixed port 443 on loopback, so only one server can be open at a time; backlog 0 leaves the
     * queue length to the system.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val pass = "peltarex".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { NoticeServer::class.java.getResourceAsStream("/localhost.p12").use { load(it, pass) } }
        val ssl = SSLContext.getInstance("TLS")
        // One keystore gives both the key and the trust material, so the self-signed certificate
        // is trusted by the same context that presents it.
        ssl.init(
            KeyManagerFactory.getInstance("PKIX").apply { init(keys, pass) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/api/app/notices" -> notices.toString().toByteArray()
                "/api/app/android/latest" -> latest.toString().toByteArray()
                else -> apk
            }
            // Every path answers 200 with the exact body length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun notices(latest: Long, vararg items: JSONObject) {
        notices = JSONObject().put("latest", latest).put("items", JSONArray(items.toList()))
    }

    override fun close() = server.stop(0)
}

/**
 * version_code is written as JSON null when not given, not left out.
 */
fun notice(id: Long, kind: String = "news", versionCode: Long? = null): JSONObject = JSONObject()
    .put("id", id).put("kind", kind).put("title", "t$id").put("body", "b$id")
    .put("version_code", versionCode ?: JSONObject.NULL)
