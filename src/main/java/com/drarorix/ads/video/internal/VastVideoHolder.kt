package com.drarorix.ads.video.internal

import com.drarorix.ads.DrarorixVastVideo
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastTracker
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands a VAST ad from [DrarorixVastVideo.display] to the [VastVideoActivity] it starts: the entry
 * waits here under an id carried by the intent, and the Activity claims it with [remove].
 */
internal object VastVideoHolder {

    class Entry(
        val ad: VastAd,
        val tracker: VastTracker,
        val listener: DrarorixVastVideo.VastListener,
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    fun put(entry: Entry): String = UUID.randomUUID().toString().also { entries[it] = entry }

    /** Takes the entry out; null when there is none (already claimed or dropped). */
    fun remove(id: String): Entry? = entries.remove(id)
}
