package net.fendevik.vexel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Requests to the Vexel server, at the paths that Config.url resolves. */
object Http {

    /** A connection to url with the app's connect and read timeouts. */
    fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 60_000
        }

    private fun HttpURLConnection.check() {
        if (responseCode !in 200..299) throw IOException("HTTP $responseCode from $url")
    }

    /** GETs path as JSON; a failed request or a non-2xx answer throws. */
    fun json(path: String): JSONObject {
        val conn = open(Config.url(path))
        try {
            conn.check()
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /** The image at url decoded, or null for a blank url and on any failure. */
    fun avatar(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        return try {
            val conn = open(Config.url(url))
            try {
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** POSTs body to path with the WebView's session cookie; a failure or a non-2xx answer throws. */
    fun post(path: String, body: JSONObject) {
        val url = Config.url(path)
        val conn = open(url).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            conn.check()
        } finally {
            conn.disconnect()
        }
    }
}
