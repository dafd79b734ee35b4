package com.drarorix.ads.video.internal

import android.os.Handler
import android.os.Looper
import com.drarorix.ads.Drarorix
import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastParser
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Fetches + parses a VAST envelope off the main thread via [DrarorixInternalHttp]. */
internal class VastAdLoader(
    private val httpSupplier: () -> DrarorixInternalHttp? = { Drarorix.internalHttp() },
    private val vastUrl: (String) -> String = { Drarorix.buildVastUrl(it) },
) {

    interface Callback {
        fun onAd(ad: VastAd)
        fun onNoAd()
        fun onError(code: Int, message: String)
    }

    /**
     * Resolves the ad asynchronously. [cb] runs on the main thread on success/no-ad/error.
     * Safe to call from the main thread; the network + parse work never blocks it.
     */
    fun load(vastToken: String, cb: Callback) {
        executor.execute {
            try {
                val http = httpSupplier()
                if (http == null) {
                    // -1 marks a failure without an HTTP status, kept apart from real status
                    // codes.
                    deliver { cb.onError(-1, "Drarorix not initialized") }
                    return@execute
                }
                // Relies on the built URL already having a query string, e.g. "…?t=abc" becomes
                // "…?t=abc&v=4.3".
                val url = vastUrl(vastToken) + VAST_VERSION_PARAM
                val result = http.getBlocking(url)
                // Checked before the 2xx range so a 204 is reported as no-ad, not parsed.
                if (result.code == 204) {
                    deliver { cb.onNoAd() }
                    return@execute
                }
                if (result.code !in 200..299) {
                    deliver { cb.onError(result.code, result.body) }
                    return@execute
                }
                val ad = VastParser.parse(result.body)
                // A body the parser rejects is reported as no-ad rather than an error.
                if (ad == null) deliver { cb.onNoAd() } else deliver { cb.onAd(ad) }
            } catch (e: Throwable) {
                // Catches everything so [cb] is always answered exactly once, even on a parse
                // failure.
                deliver { cb.onError(-1, e.message ?: "preload failed") }
            }
        }
    }

    private fun deliver(action: () -> Unit) {
        // Called from the executor thread, so in practice this always posts to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        // Appended verbatim (not URL-encoded) to the VAST URL as a separate query parameter.
        private const val VAST_VERSION_PARAM = "&v=4.3"

        /**
         * Shared by every loader: loads run one at a time in submission order, and the daemon
         * thread does not keep the process alive.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "DrarorixAds-Vast").apply { isDaemon = true }
        }
    }
}
