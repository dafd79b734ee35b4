package com.drarorix.ads.video.internal

import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.video.vast.QuartileTracker
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastTracker

/**
 * Per-ad tracker routing between the player's live ad progress and each ad's
 * [VastTracker]/[QuartileTracker], keyed by media3's `(adGroupIndex, adIndexInAdGroup)` pair.
 *
 * - [onIsPlayingAd]: lazily creates the entry (fires `impression` on first sight of that pair)
 *   and feeds quartiles.
 * - [onAdComplete]: fires the quartile `complete`.
 *
 * [onIsPlayingAd] and [onAdComplete] swallow every `Throwable`, so a bug here cannot crash the
 * host process.
 */
internal class AdProgressRouter(
    private val http: DrarorixInternalHttp,
    private val adProvider: (adGroupIndex: Int, adIndexInAdGroup: Int) -> VastAd?,
) {
    /**
     * A data class, so equal index pairs hash and compare equal as map keys.
     */
    private data class Key(val adGroupIndex: Int, val adIndexInAdGroup: Int)

    private class Entry(val vastTracker: VastTracker, val quartileTracker: QuartileTracker)

    private val entries = HashMap<Key, Entry>()

    /**
     * Called while an ad is playing. [durationMs] is the ad's media duration when the caller
     * knows it (`-1` otherwise).
     */
    fun onIsPlayingAd(adGroupIndex: Int, adIndexInAdGroup: Int, positionMs: Long, durationMs: Long = -1L) {
        try {
            val key = Key(adGroupIndex, adIndexInAdGroup)
            // When the provider returns null nothing is stored, so the provider is asked again on
            // every tick until it returns an ad.
            val entry = entries[key] ?: newEntry(key) ?: return
            // Duration is refreshed before the position on each tick; `-1` is passed through
            // unchanged.
            entry.quartileTracker.updateDuration(durationMs)
            entry.quartileTracker.onPosition(positionMs)
        } catch (_: Throwable) {
        }
    }

    /** Final quartile sweep for the ad (safe on no entry). */
    fun onAdComplete(adGroupIndex: Int, adIndexInAdGroup: Int) {
        try {
            // The entry is kept so a later tick for the same pair does not fire `impression`
            // again.
            entries[Key(adGroupIndex, adIndexInAdGroup)]?.quartileTracker?.onComplete()
            // The entry stays in the map until reset.
        } catch (_: Throwable) {
        }
    }

    /** Drops every tracker. */
    fun reset() {
        // After this, the same pair gets a new tracker and fires `impression` again.
        entries.clear()
    }

    private fun newEntry(key: Key): Entry? {
        val ad = adProvider(key.adGroupIndex, key.adIndexInAdGroup) ?: return null
        val vastTracker = VastTracker(ad, http)
        val quartileTracker = QuartileTracker(ad.durationMs) { event -> vastTracker.fire(event) }
        // This runs before the entry is stored: if it throws, no entry is kept and the next tick
        // builds a new one.
        vastTracker.fireImpression() // first sight of this ad
        return Entry(vastTracker, quartileTracker).also { entries[key] = it }
    }
}
