package com.drarorix.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.drarorix.ads.internal.InterstitialActivity
import com.drarorix.ads.internal.InterstitialAdHolder
import com.drarorix.ads.internal.ServeClient
import com.drarorix.ads.internal.ServePayload
import java.util.UUID

// Public surface of a Drarorix interstitial unit:
//
//     val interstitial = DrarorixInterstitial(context, zoneId = 5)
//     interstitial.setListener(object : DrarorixInterstitial.Listener { ... })
//     interstitial.preload()
//     // later, in the ready callback:
//     interstitial.show(activity)
//
// The instance holds AT MOST ONE preloaded ad (`readyPayload`). A new
// preload() overwrites it; show() consumes it and clears it back to null.
class DrarorixInterstitial(context: Context, val zoneId: Long) {

    // Full-screen listener. Extends DrarorixAdListener with the
    // interstitial-only lifecycle events (onReady / onClosed).
    interface Listener : DrarorixAdListener {
        // The ad has been fetched and is ready to be shown.
        fun onReady() {}
        // The full-screen interstitial has been dismissed.
        fun onClosed() {}
    }

    /**
     * The no-op default means events before setListener() are dropped.
     */
    private var listener: Listener = object : Listener {}

    // Seconds to wait before the close button is shown.
    var closeButtonDelaySeconds: Int = 5

    // Default sources. The fetch is kept inside the lambda so any failure
    // surfaces from preload() rather than at construction.
    private var adSource: AdSource = AdSource { zid, curl, cb ->
        ServeClient(Drarorix.http).load(zid, curl, cb)
    }
    /**
     * Drarorix.beacons is looked up on each beacon, not at construction.
     */
    private var beaconSink: BeaconSink = BeaconSink { type, extras ->
        Drarorix.beacons.ingest(type, extras)
    }

    // Constructor with replaceable ad source and beacon sink.
    internal constructor(
        context: Context,
        zoneId: Long,
        adSource: AdSource,
        beaconSink: BeaconSink,
    ) : this(context, zoneId) {
        // This runs after the primary constructor, so the default lambdas are built but never
        // called, then replaced.
        this.adSource = adSource
        this.beaconSink = beaconSink
    }

    // At most one preloaded ad. Cleared on show() (consumed) and on a fresh
    // preload() before its round-trip resolves.
    private var readyPayload: ServePayload? = null

    fun setListener(l: Listener) {
        listener = l
    }

    // Fetch (or re-fetch) an ad for this zone and cache it until show(). On
    // success the listener's onReady() fires. Each preload sends a fresh
    // loadNonce with its request beacon.
    fun preload() {
        try {
            // Drop any prior ad immediately so an isReady() check racing the
            // in-flight load can't observe a stale payload.
            readyPayload = null
            val loadNonce = UUID.randomUUID().toString()
            // The request beacon carries only this unit's zone id plus the nonce. With `+`, the
            // right-hand map wins on a key clash.
            beaconSink.ingest(
                "request",
                payloadExtras(null) + mapOf("loadNonce" to loadNonce)
            )
            adSource.load(zoneId, null, object : ServeClient.Callback {
                override fun onAd(p: ServePayload) = onAdReceived(p)
                override fun onNoFill() = onNoFillReceived()
                override fun onError(code: Int, message: String) =
                    onErrorReceived(code, message)
            })
        } catch (e: Throwable) {
            // Any synchronous throw is converted to a callback.
            safeError(-1, e.message ?: "preload failed")
        }
    }

    // True once a preloaded ad is cached and not yet consumed by show().
    fun isReady(): Boolean = readyPayload != null

    // Launch the full-screen InterstitialActivity for the cached ad. Returns
    // true when the Activity was started, false when no ad is ready or the
    // launch throws (the failure is also reported via the listener).
    fun show(activity: Activity): Boolean {
        // With no cached ad this returns false without any listener callback.
        val payload = readyPayload ?: return false
        // The entry is registered before the launch so the Activity can find it by adId.
        // closeButtonDelaySeconds is read now, but the click and close lambdas read `listener`
        // when they run, so a later setListener() still receives them.
        val adId = InterstitialAdHolder.put(
            InterstitialAdHolder.Entry(
                payload = payload,
                closeButtonDelaySeconds = closeButtonDelaySeconds,
                beaconSink = beaconSink,
                onClicked = { safeInvoke { listener.onAdClicked() } },
                onClosed = { safeInvoke { listener.onClosed() } },
            )
        )
        return try {
            val intent = Intent(activity, InterstitialActivity::class.java).apply {
                putExtra(InterstitialActivity.EXTRA_AD_ID, adId)
            }
            // readyPayload is cleared only after startActivity() returns. If the launch throws,
            // the ad stays cached and show() can be called again.
            activity.startActivity(intent)
            // A consumed preload must not be shown twice.
            readyPayload = null
            true
        } catch (e: Throwable) {
            // Launch failed; the Activity never claimed the entry, so drop it
            // to avoid leaking the holder slot.
            InterstitialAdHolder.remove(adId)
            safeError(-1, e.message ?: "show failed")
            false
        }
    }

    private fun onAdReceived(payload: ServePayload) {
        try {
            // The payload is cached before onReady(), so isReady() and show() already work inside
            // the callback. A throwing listener does not undo the cache.
            readyPayload = payload
            listener.onReady()
        } catch (e: Throwable) {
            // Swallow listener exceptions.
        }
    }

    /**
     * A no-fill leaves the unit not ready.
     */
    private fun onNoFillReceived() {
        try { readyPayload = null; listener.onNoFill() } catch (_: Throwable) {}
    }

    private fun onErrorReceived(code: Int, message: String) = safeError(code, message)

    private fun safeError(code: Int, message: String) {
        try { listener.onError(code, message) } catch (_: Throwable) {}
    }

    private fun safeInvoke(block: () -> Unit) { try { block() } catch (_: Throwable) {} }

    /**
     * With no payload only this unit's zoneId is sent. With one, every id comes from the payload,
     * including its own zoneId.
     */
    private fun payloadExtras(p: ServePayload?): Map<String, Any> = if (p == null) {
        mapOf("mk_zone_id" to zoneId)
    } else {
        mapOf(
            "mk_zone_id" to p.zoneId,
            "mk_ad_item_id" to p.adItemId,
            "mk_campaign_id" to p.campaignId,
            "mk_advertiser_id" to p.advertiserId,
            "request_id" to p.requestId
        )
    }
}
