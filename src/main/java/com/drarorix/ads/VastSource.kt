package com.drarorix.ads

import com.drarorix.ads.video.internal.VastAdLoader

/**
 * Seam for the VAST document source. The live path uses [VastAdLoader].
 */
internal fun interface VastSource {
    /** Resolve [vastToken] to a playable [com.drarorix.ads.video.vast.VastAd] and report the outcome to [cb]. */
    fun load(vastToken: String, cb: VastAdLoader.Callback)
}
