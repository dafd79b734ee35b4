package com.drarorix.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.video.internal.VastAdLoader
import com.drarorix.ads.video.internal.VastVideoActivity
import com.drarorix.ads.video.internal.VastVideoHolder
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastTracker

// Public surface of a Drarorix VAST video unit:
//
//     val vast = DrarorixVastVideo(context, vastToken = token)
//     vast.setListener(object : DrarorixVastVideo.VastListener { ... })
//     vast.preload()
//     // later, in the ready callback:
//     vast.display(activity)
//
// The instance holds AT MOST ONE preloaded ad (`readyAd`). A new preload()
// overwrites it; display() consumes it and clears it back to null.
class DrarorixVastVideo(context: Context, val vastToken: String) {

    // Video-specific listener carrying the VAST quartile events.
    interface VastListener {
        fun onReady() {}
        fun onNoAd() {}
        fun onStart() {}
        fun onFirstQuartile() {}
        fun onMidpoint() {}
        fun onThirdQuartile() {}
        fun onComplete() {}
        fun onSkip() {}
        fun onAdClicked() {}
        fun onClose() {}
        fun onError(code: Int, message: String) {}
    }

    /**
     * The no-op default means events before setListener() are dropped.
     */
    private var listener: VastListener = object : VastListener {}

    // Default source. The fetch is kept inside the lambda so any failure
    // surfaces from preload() rather than at construction.
    private var vastSource: VastSource = VastSource { token, cb ->
        VastAdLoader().load(token, cb)
    }

    // Constructor with a replaceable VAST source.
    internal constructor(
        context: Context,
        vastToken: String,
        vastSource: VastSource,
    ) : this(context, vastToken) {
        // This runs after the primary constructor, so the default lambda is built but never
        // called.
        this.vastSource = vastSource
    }

    // At most one preloaded ad. Cleared on display() (consumed) and on a fresh
    // preload() before its round-trip resolves.
    private var readyAd: VastAd? = null

    fun setListener(l: VastListener) {
        listener = l
    }

    // Fetch (or re-fetch) the VAST ad for this token and cache it until
    // display(). On success the listener's onReady() fires; a no-fill maps to
    // onNoAd() and stays in the "not ready" state.
    fun preload() {
        try {
            // Drop any prior ad immediately so an isReady() check racing the
            // in-flight load can't observe a stale ad.
            readyAd = null
            vastSource.load(vastToken, object : VastAdLoader.Callback {
                override fun onAd(ad: VastAd) {
                    // The ad is cached before onReady(), so isReady() and display() already work
                    // inside the callback. safeInvoke guards only the listener call, not the
                    // assignment.
                    readyAd = ad
                    safeInvoke { listener.onReady() }
                }
                override fun onNoAd() {
                    readyAd = null
                    safeInvoke { listener.onNoAd() }
                }
                // An error does not touch readyAd.
                override fun onError(code: Int, message: String) =
                    safeInvoke { listener.onError(code, message) }
            })
        } catch (e: Throwable) {
            // Any synchronous throw is converted to a callback.
            safeInvoke { listener.onError(-1, e.message ?: "preload failed") }
        }
    }

    // True once a preloaded ad is cached and not yet consumed by display().
    fun isReady(): Boolean = readyAd != null

    // Launch the full-screen VastVideoActivity for the cached ad. Returns true
    // when the Activity was started, false when no ad is ready, the SDK is not
    // initialized, or the launch throws (failures are also reported via the
    // listener).
    fun display(activity: Activity): Boolean {
        // With no cached ad this returns false without any listener callback.
        val ad = readyAd ?: return false
        // Without an initialized SDK there is no HTTP client for tracking, so
        // report an error without launching the Activity.
        val http: DrarorixInternalHttp? = Drarorix.internalHttp()
        // readyAd is kept on this path, so display() can succeed once the SDK is initialized.
        if (http == null) {
            safeInvoke { listener.onError(-1, "Drarorix not initialized") }
            return false
        }

        // A new tracker per display() so each play tracks its own events.
        val adId = VastVideoHolder.put(
            VastVideoHolder.Entry(
                ad = ad,
                tracker = VastTracker(ad = ad, http = http),
                listener = listener,
            )
        )
        // The entry holds the listener current at put(), so a setListener() after display() does
        // not reach this play.
        return try {
            val intent = Intent(activity, VastVideoActivity::class.java).apply {
                putExtra(VastVideoActivity.EXTRA_AD_ID, adId)
            }
            // readyAd is cleared only after startActivity() returns. If the launch throws, the ad
            // stays cached for another display().
            activity.startActivity(intent)
            // A consumed preload must not be shown twice.
            readyAd = null
            true
        } catch (e: Throwable) {
            // Launch failed; the Activity never claimed the entry, so drop it
            // to avoid leaking the holder slot.
            VastVideoHolder.remove(adId)
            safeInvoke { listener.onError(-1, e.message ?: "display failed") }
            false
        }
    }

    /**
     * Listener exceptions are swallowed so they never reach the loader or the caller of display().
     */
    private fun safeInvoke(block: () -> Unit) { try { block() } catch (_: Throwable) {} }
}
