package com.drarorix.ads.internal

import com.drarorix.ads.Drarorix
import com.drarorix.ads.DrarorixDebugListener
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Beacon plumbing. Two best-effort, never-throwing fire-and-forget paths:
 *
 *  - [ingest] — POSTs a JSON body to the ingest URL, using the fixed `template_id`
 *    value `"0"`. Body carries the core identity fields PLUS the caller-supplied
 *    event [extras].
 *  - [pixelEvent] — GETs a tracking pixel URL for the given event type.
 *
 * Both drop duplicate events and swallow every failure so the host app is never affected.
 */
internal class Beacons(private val http: Http) {

    /**
     * Keys are never removed, so each key fires at most once for the life of this instance.
     */
    private val sentIngest: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val sentPixel: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun ingest(eventType: String, extras: Map<String, Any?> = emptyMap()) {
        try {
            // Missing extras become empty segments. For example, "impression:12:34::" has no
            // request_id or nonce, so a repeat load needs a different loadNonce to send again.
            val dedup = "${eventType}:${extras["mk_zone_id"] ?: ""}:${extras["mk_ad_item_id"] ?: ""}:${extras["request_id"] ?: ""}:${extras[KEY_LOAD_NONCE] ?: ""}"
            // The key is recorded before the POST, so a failed send is not retried.
            if (sentIngest.add(dedup).not()) return
            val body = buildIngestJson(eventType, extras)
            http.postJson(UrlBuilder.ingestUrl(), body)
            var line = "beacon: $eventType zone=${extras["mk_zone_id"]}"
            if (eventType == "viewable") line += " t=${extras["time_to_viewable_ms"]}ms"
            Log.d(line, debugListenerOrNull())
        } catch (t: Throwable) {
            Log.d("Beacons.ingest failed: ${t.message}", debugListenerOrNull())
        }
    }

    fun pixelEvent(
        type: String,
        zoneId: Long,
        adItemId: Long,
        extras: Map<String, String> = emptyMap(),
    ) {
        try {
            // Only request_id among the extras distinguishes pixel events. Other extras do not
            // affect deduplication.
            val dedup = "${type}:${zoneId}:${adItemId}:${extras["request_id"] ?: ""}"
            if (sentPixel.add(dedup).not()) return
            http.get(UrlBuilder.pixelUrl(type, zoneId, adItemId, extras))
        } catch (t: Throwable) {
            Log.d("Beacons.pixelEvent failed: ${t.message}", debugListenerOrNull())
        }
    }

    private fun debugListenerOrNull(): DrarorixDebugListener? =
        try {
            // Any failure reading the config yields null, so logging never throws.
            Drarorix.config.debugListener
        } catch (_: Throwable) {
            null
        }

    internal fun buildIngestJson(eventType: String, extras: Map<String, Any?>): JSONObject {
        val identity = Drarorix.identity
        val ids = Drarorix.ids
        // Tracking defaults to true when the value is absent or not a Boolean. When false, visitor
        // and session ids are omitted.
        val tracking = (extras[KEY_TRACKING] as? Boolean) ?: true

        val body = JSONObject().apply {
            // Fixed template id for the open-schema format.
            put("template_id", "0")
            put("timestamp_ms", System.currentTimeMillis())
            put("event_type", eventType)
            if (tracking) {
                put("visitor_id", ids.visitorId)
                put("session_id", ids.sessionId)
            }
            put("app_bundle", identity.appBundle)
            put("app_name", identity.appName)
            put("app_version", identity.appVersion)
            put("sdk_version", identity.sdkVersion)
            put("device_type", identity.deviceType)
            // Caller-supplied event extras (open schema) LAST so they may extend/override
            // the core fields above.
            for ((key, value) in extras) {
                // Control keys are used for dedup and tracking only and are never sent.
                if (key in CONTROL_ONLY_KEYS) continue
                // A null value is skipped, so it never clears a core field.
                if (value == null) continue
                put(key, value)
            }
        }

        // Attach a location snapshot, governed by the collectLocation setting.
        LocationSnapshot.attach(Drarorix.appContext, Drarorix.config.collectLocation, body)
        return body
    }

    companion object {
        private const val KEY_LOAD_NONCE = "loadNonce"
        private const val KEY_TRACKING = "tracking"

        // Control fields consumed by this SDK and never serialized to the network body.
        private val CONTROL_ONLY_KEYS: Set<String> = setOf(KEY_LOAD_NONCE, KEY_TRACKING)
    }
}
