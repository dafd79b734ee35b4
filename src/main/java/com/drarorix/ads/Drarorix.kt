package com.drarorix.ads

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.View
import com.drarorix.ads.conversion.ConversionStore
import com.drarorix.ads.conversion.InstallReferrerReader
import com.drarorix.ads.internal.Beacons
import com.drarorix.ads.internal.Clicks
import com.drarorix.ads.internal.Http
import com.drarorix.ads.internal.Log
import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.internal.DrarorixInternalViewability
import com.drarorix.ads.internal.UrlBuilder
import com.drarorix.ads.internal.ViewabilityTracker
import java.net.URI
import java.net.URLEncoder

// Primary public API; all requests go through one shared Http client.
object Drarorix {
    @Volatile
    private var initialized = false
    private val initLock = Any()

    // Test seam: lets tests swap in a different install-referrer reader.
    internal var installReferrerReader = InstallReferrerReader()

    internal lateinit var appContext: Context
        private set
    internal lateinit var config: DrarorixConfig
        private set
    internal lateinit var identity: AppIdentity
        private set
    internal lateinit var ids: Ids
        private set
    internal lateinit var http: Http
        private set
    internal lateinit var beacons: Beacons
        private set
    internal lateinit var conversionStore: ConversionStore
        private set

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, config: DrarorixConfig = DrarorixConfig()) {
        try {
            // Lock-free fast path: initialized is volatile, so reading true also shows the fields
            // written before it was set.
            if (initialized) return
            synchronized(initLock) {
                // Re-check under the lock: another thread may have completed init while this one
                // waited.
                if (initialized) return
                // Holds the application context so a passed Activity is not retained.
                val appCtx = context.applicationContext ?: context
                this.appContext = appCtx
                this.config = config
                identity = AppIdentity.from(appCtx, config.appName)
                ids = Ids.load(appCtx)
                http = Http(config.debugListener)
                beacons = Beacons(http)
                conversionStore = ConversionStore(defaultPrefs(appCtx))
                // Mark initialized only after every component is constructed, so a mid-init
                // throw leaves initialized=false and a safe retry.
                initialized = true
                // Fire-and-forget install-referrer resolution. When it captures an mk_cid,
                // persist it.
                installReferrerReader.readOnce(appCtx) { cid ->
                    conversionStore.store(cid, "install_referrer")
                }
            }
        } catch (t: Throwable) {
            // Uses the config parameter, which shadows the property, so logging works even if init
            // failed before the property was assigned.
            Log.d("Drarorix.initialize failed: ${t.message}", config.debugListener)
        }
    }

    @JvmStatic
    val isInitialized: Boolean get() = initialized

    // The shared Http client. Null when not initialized.
    @JvmStatic
    fun internalHttp(): DrarorixInternalHttp? = if (initialized) http else null

    // Opens a tapped ad destination.
    @JvmStatic
    fun internalOpenUrl(context: Context, url: String) {
        Clicks.open(context, url)
    }

    // Viewability-tracker factory: wraps ViewabilityTracker behind the
    // DrarorixInternalViewability interface.
    @JvmStatic
    fun internalViewabilityTracker(
        view: View,
        minVisiblePct: Int,
        dwellMs: Long,
        listener: DrarorixInternalViewability.Listener,
    ): DrarorixInternalViewability {
        val tracker = ViewabilityTracker(
            view = view,
            minVisiblePct = minVisiblePct,
            dwellMs = dwellMs,
            listener = object : ViewabilityTracker.Listener {
                override fun onViewable(timeToViewableMs: Long) = listener.onViewable(timeToViewableMs)
                // Timeouts are not forwarded to listener.
                override fun onTimeout() {}
                override fun onExposureChange(visiblePct: Int) = listener.onExposureChange(visiblePct)
            },
        )
        return object : DrarorixInternalViewability {
            override fun start() = tracker.start()
            override fun stop() = tracker.stop()
        }
    }

    // Identity query (mk_ids + device_type). "" when not initialized.
    @JvmStatic
    fun internalIdentityQuery(): String {
        if (!initialized) return ""
        // If encoding fails, the raw device type is appended unencoded.
        val deviceType = try {
            URLEncoder.encode(identity.deviceType, "UTF-8")
        } catch (_: Throwable) {
            try {
                identity.deviceType
            } catch (_: Throwable) {
                return ""
            }
        }
        return try {
            UrlBuilder.identityQuery() + "&device_type=" + deviceType
        } catch (_: Throwable) {
            ""
        }
    }

    // Whether the URL is hosted on the configured baseUrl host (case-insensitive).
    // false when not initialized.
    @JvmStatic
    fun internalIsOwnServerUrl(url: String): Boolean {
        if (!initialized) return false
        return try {
            // Relative or host-less URLs have a null host and count as not own.
            val host = URI(url).host ?: return false
            val ownHost = URI(config.baseUrl).host ?: return false
            // Only hosts are compared: http and https URLs on the same host both match.
            host.equals(ownHost, ignoreCase = true)
        } catch (_: Throwable) {
            false
        }
    }

    // Route a diagnostic through the operator debug listener. No-op before initialize.
    @JvmStatic
    fun internalDebugLog(message: String) {
        if (!initialized) return
        Log.d(message, config.debugListener)
    }

    // Build a VAST ad-tag URL for the given token. No network.
    // Returns "" when not initialized.
    @JvmStatic
    fun buildVastUrl(vastToken: String): String = try {
        if (initialized) UrlBuilder.vastUrl(vastToken) else ""
    } catch (t: Throwable) {
        // UrlBuilder runs only when initialized, so config is assigned whenever this catch runs.
        Log.d("Drarorix.buildVastUrl failed: ${t.message}", config.debugListener)
        ""
    }

    // Call with the incoming intent. Reads mk_cid off the intent's data URI and persists
    // it for later conversions. Returns true if an mk_cid was captured.
    @JvmStatic
    fun handleDeepLink(intent: Intent): Boolean = try {
        if (!initialized) false else {
            val cid = intent.data?.getQueryParameter("mk_cid")
            // A missing or empty mk_cid returns false and leaves any stored cid untouched.
            if (cid.isNullOrEmpty()) {
                false
            } else {
                conversionStore.store(cid, "deeplink")
                true
            }
        }
    } catch (t: Throwable) {
        Log.d("Drarorix.handleDeepLink failed: ${t.message}", config.debugListener)
        false
    }

    // Track a conversion for goalPublicId using the stored attribution cid.
    // No-op before initialize. valueCents/orderId optional.
    @JvmStatic
    @JvmOverloads
    fun trackConversion(goalPublicId: String, valueCents: Long? = null, orderId: String? = null) {
        try {
            if (!initialized) return
            val cid = conversionStore.current()
            val url = UrlBuilder.conversionUrl(goalPublicId, cid, valueCents, orderId)
            // The request result is not reported back to the caller.
            http.get(url)
        } catch (t: Throwable) {
            Log.d("Drarorix.trackConversion failed: ${t.message}", config.debugListener)
        }
    }

    // The device-default shared preferences backing the ConversionStore.
    private fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    // Test-only: reset the initialized state and the install-referrer reader.
    internal fun resetForTest() {
        synchronized(initLock) {
            // Other lateinit fields keep their old values until the next initialize overwrites
            // them.
            initialized = false
            installReferrerReader = InstallReferrerReader()
        }
    }
}
