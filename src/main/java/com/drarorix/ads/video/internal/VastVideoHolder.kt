/*
 * Keeps a loaded VAST ad, its tracker and listener under a random id until VastVideoActivity
 * claims it once.
 */
package com.drarorix.ads.video.internal

import com.drarorix.ads.DrarorixVastVideo
import com.drarorix.ads.internal.AdHolder
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastTracker

/** From [DrarorixVastVideo.display] to the [VastVideoActivity] it starts. */
internal object VastVideoHolder : AdHolder<VastVideoHolder.Entry>() {

    class Entry(
        val ad: VastAd,
        val tracker: VastTracker,
        val listener: DrarorixVastVideo.VastListener,
    )
}
