package com.drarorix.ads.internal

import com.drarorix.ads.DrarorixDebugListener
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The SDK's one HTTP client, over [HttpURLConnection].
 *
 * [getBlocking] returns status and body, and throws on a transport failure. [get] and [postJson]
 * are fire-and-forget on a background thread: their failures, a transport error or a non-2xx
 * status, go to [Log.d] with [debugListener] and never to the caller.
 */
internal class Http(private val debugListener: DrarorixDebugListener?) : DrarorixInternalHttp {

    override fun get(url: String) {
        fireAndForget("GET", url, null)
    }

    override fun getBlocking(url: String): HttpResult = exchange("GET", url, null)

    fun postJson(url: String, body: JSONObject) {
        fireAndForget("POST", url, body.toString())
    }

    private fun fireAndForget(method: String, url: String, json: String?) {
        executor.execute {
            try {
                val result = exchange(method, url, json)
                if (result.code !in 200..299) Log.d("Http $method $url -> ${result.code}", debugListener)
            } catch (t: Throwable) {
                Log.d("Http $method $url failed: ${t.message}", debugListener)
            }
        }
    }

    private fun exchange(method: String, url: String, json: String?): HttpResult {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (json != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Error statuses carry their body on the error stream, which may be absent.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return HttpResult(code, body)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 10_000

        // One daemon thread: fire-and-forget requests leave in the order they were made.
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "DrarorixAds-Http").apply { isDaemon = true }
        }
    }
}
