package com.drarorix.ads

import com.drarorix.ads.internal.ServeClient

// Internal seam: how an ad is requested for a zone.
internal fun interface AdSource {
    /**
     * contentUrl is optional; the outcome arrives through cb, not a return value.
     */
    fun load(zoneId: Long, contentUrl: String?, cb: ServeClient.Callback)
}
