package com.drarorix.ads.video.vast

import com.drarorix.ads.Drarorix
import com.drarorix.ads.internal.DrarorixInternalHttp

/**
 * Fires VAST beacons, appending the SDK identity query to own-server URLs only
 * (third-party URLs are sent untouched). Impression and ClickTracking each fire
 * once per tracker; each Tracking event fires once.
 */
internal class VastTracker(
    private val ad: VastAd,
    private val http: DrarorixInternalHttp,
) {
    private var impressionFired = false
    private var clickTrackingFired = false
    private val firedEvents = HashSet<String>()

    fun fireImpression() {
        if (impressionFired) return
        impressionFired = true
        ad.impressionUrls.forEach { http.get(withIdentity(it)) }
        Drarorix.internalDebugLog("vast-beacon: impression")
    }

    fun fire(event: String) {
        // add returns false for a repeated name, so each event name fires once. An event with no
        // URLs is still marked as fired.
        if (!firedEvents.add(event)) return
        ad.trackingByEvent[event]?.forEach { http.get(withIdentity(it)) }
        Drarorix.internalDebugLog("vast-beacon: $event")
    }

    fun fireClickTracking() {
        if (clickTrackingFired) return
        clickTrackingFired = true
        ad.clickTrackingUrls.forEach { http.get(withIdentity(it)) }
        Drarorix.internalDebugLog("vast-beacon: clickTracking")
    }

    private fun withIdentity(url: String): String = try {
        // Already identity-decorated: return verbatim so the identity is not appended twice.
        if (url.contains("app_bundle=")) url else
            if (!Drarorix.internalIsOwnServerUrl(url)) url else {
                val q = Drarorix.internalIdentityQuery()
                // For example, "/p?a=1" with query "&app_bundle=b" becomes "/p?a=1&app_bundle=b",
                // and "/p" becomes "/p?app_bundle=b".
                if (q.isEmpty()) url else url + (if (url.contains("?")) "&" else "?") + q.removePrefix("&")
            }
    } catch (_: Throwable) { url }
}
