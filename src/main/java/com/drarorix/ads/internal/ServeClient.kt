/*
 * Loads an ad for a zone off the main thread: load queues work on a shared single-thread executor,
 * which builds the serve URL, makes a blocking request through Http and maps the status code to
 * one callback. A 2xx body is parsed into a ServePayload, and a parse failure becomes an error
 * instead. Every outcome, including unexpected exceptions mapped to code -1, reaches the caller
 * through deliver.
 */
package com.drarorix.ads.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Wraps the GET `/serve` call. Reports a [ServePayload] on 2xx, no-fill on 204
 * and an error otherwise, always through [Callback] on the main thread.
 */
internal class ServeClient(private val http: Http) {

    interface Callback {
        fun onAd(p: ServePayload)
        fun onNoFill()
        fun onError(code: Int, message: String)
    }

    /** Runs `/serve` on a background thread and dispatches the callback on main. */
    fun load(zoneId: Long, contentUrl: String?, cb: Callback) {
        // The executor is shared by every ServeClient, so loads run one at a time in the order
        // they were submitted.
        executor.execute {
            try {
                runBlocking(zoneId, contentUrl, cb)
            } catch (e: Throwable) {
                // Anything thrown while building the URL or fetching, such as from getBlocking,
                // reaches the caller as code -1.
                deliver { cb.onError(-1, e.message ?: "unknown error") }
            }
        }
    }

    private fun runBlocking(zoneId: Long, contentUrl: String?, cb: Callback) {
        val url = UrlBuilder.serveUrl(zoneId, contentUrl)
        val res = http.getBlocking(url)
        when (res.code) {
            // This case must come before the 2xx range because when takes the first match, so 204
            // goes to onNoFill and 200 goes to parsing.
            204 -> deliver { cb.onNoFill() }
            in 200..299 -> parseAndDeliver(zoneId, res.body, res.code, cb)
            else -> deliver { cb.onError(res.code, res.body) }
        }
    }

    private fun parseAndDeliver(zoneId: Long, body: String, httpCode: Int, cb: Callback) {
        val payload = try {
            parsePayload(zoneId, body)
        } catch (e: Throwable) {
            deliver { cb.onError(httpCode, "malformed /serve response: ${e.message}") }
            // Returning here means a failed parse never also delivers onAd, and the error keeps
            // the real HTTP code, for example 200.
            return
        }
        deliver { cb.onAd(payload) }
    }

    private fun parsePayload(zoneId: Long, body: String): ServePayload {
        val o = JSONObject(body)
        // getLong and getString throw on a missing required key, which parseAndDeliver reports as
        // malformed; the other keys fall back to defaults.
        return ServePayload(
            adItemId        = o.getLong("ad_item_id"),
            campaignId      = o.getLong("campaign_id"),
            advertiserId    = o.getLong("advertiser_id"),
            zoneId          = zoneId,
            requestId       = o.getString("request_id"),
            kind            = o.optString("kind", "image"),
            imageUrl        = optNullableString(o, "image_url"),
            clickUrl        = optNullableString(o, "click_url"),
            html            = optNullableString(o, "html"),
            clickMacro      = o.optBoolean("click_macro", false),
            width           = o.optInt("width", 0),
            height          = o.optInt("height", 0),
            signedToken     = optNullableString(o, "signed_token"),
            expiresAt       = optNullableString(o, "expires_at"),
            tracking        = o.optBoolean("tracking", true),
            // Optional fields; default to 0 when the response omits them.
            mkPublisherId   = o.optLong("mk_publisher_id", 0L),
            mkOrgId         = o.optLong("mk_org_id",       0L)
        )
    }

    /**
     * A missing key and an explicit JSON null both come back as null.
     */
    private fun optNullableString(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.optString(key) else null

    private fun deliver(action: () -> Unit) {
        // When called from the executor thread, this always takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        // Single daemon thread for /serve requests.
        private val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "DrarorixAds-Serve").apply { isDaemon = true }
        }
    }
}
