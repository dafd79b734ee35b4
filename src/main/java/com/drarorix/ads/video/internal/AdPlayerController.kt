package com.drarorix.ads.video.internal

import com.drarorix.ads.video.vast.AudibilityMeter
import com.drarorix.ads.video.vast.QuartileTracker
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastTracker

/**
 * Pure, surface-free state machine for one in-flight VAST creative. The caller feeds it the
 * player's position, viewable percentage, volume and mute state on each tick; the controller
 * drives the [QuartileTracker] and [AudibilityMeter] and fires `viewable`, `skip` and click
 * tracking on the passed [VastTracker].
 *
 * Every time-dependent input is an explicit argument or the constructor `clock`, so this can be
 * driven synchronously.
 *
 * @param listenerBus invoked alongside each event this controller fires (viewable, skip, click).
 */
internal class AdPlayerController(
    private val ad: VastAd,
    private val tracker: VastTracker,
    private val quartiles: QuartileTracker,
    private val audibility: AudibilityMeter,
    private val clock: () -> Long = System::currentTimeMillis,
    private val listenerBus: (event: String) -> Unit,
) {
    companion object {
        /** ≥50% of the surface on screen counts as "in view". */
        const val VIEWABLE_THRESHOLD_PCT = 50

        /** ≥2s continuous in-view dwell, with the ad playing. */
        const val VIEWABLE_DWELL_MS = 2_000L

        /**
         * Upper bound on the gap between two consecutive [tick] calls that we'll still count as
         * contiguous playback toward dwell time. Anything longer resets the dwell run rather than
         * letting that gap accumulate as if the ad had been playing the whole time.
         */
        const val MAX_PLAUSIBLE_TICK_GAP_MS = 1_000L
    }

    private var skipTapped = false
    private var clickTapped = false
    private var viewableFired = false

    private var continuousViewableMs = 0L
    private var lastDwellTickAt: Long? = null
    private var lastDwellPositionMs: Long? = null

    /**
     * Measures `viewable` by wall-clock elapsed time between ticks while the ad is in view.
     * It additionally requires playback progress (position advanced since the last tick), so a
     * paused ad does not accumulate dwell time. Fires `viewable` once.
     */
    private fun trackViewableDwell(positionMs: Long, viewable: Boolean) {
        // Once fired, this returns before reading the clock, so the baseline stops updating.
        if (viewableFired) return
        val now = clock()
        val previousTickAt = lastDwellTickAt
        val previousPositionMs = lastDwellPositionMs
        // The baseline moves on every tick, even one that resets the run, so the next interval is
        // measured from this tick.
        lastDwellTickAt = now
        lastDwellPositionMs = positionMs

        // The first tick only records a baseline and adds no dwell.
        if (previousTickAt == null || previousPositionMs == null) return

        val intervalMs = now - previousTickAt
        val positionAdvanced = positionMs > previousPositionMs
        // A zero or negative interval (clock stepped back) or one over 1000 ms resets the run.
        // Example: position-advancing ticks at 0, 500, 1000, 1500 and 2000 ms add 4 × 500 = 2000
        // and fire on the fifth tick. A 1500 ms gap anywhere restarts the count from zero.
        val intervalPlausible = intervalMs in 1..MAX_PLAUSIBLE_TICK_GAP_MS

        if (viewable && positionAdvanced && intervalPlausible) {
            continuousViewableMs += intervalMs
            if (continuousViewableMs >= VIEWABLE_DWELL_MS) {
                viewableFired = true
                tracker.fire("viewable")
                listenerBus("viewable")
            }
        } else {
            // Dwell must be continuous: one tick that is out of view, paused or implausibly spaced
            // discards everything accumulated so far.
            continuousViewableMs = 0L
        }
    }

    /** Drives the quartile tracker, the audibility meter and the continuous-viewable dwell run. */
    fun tick(positionMs: Long, viewablePct: Int, volumePct: Int, muted: Boolean) {
        quartiles.onPosition(positionMs)
        // Exactly 50% counts as in view.
        val viewable = viewablePct >= VIEWABLE_THRESHOLD_PCT
        // Volume 0 counts as muted too.
        val audible = !muted && volumePct > 0
        audibility.sample(viewable, audible)
        trackViewableDwell(positionMs, viewable)
    }

    /** Passes a newly known ad duration to the quartile tracker and the [AudibilityMeter]. */
    fun updateDuration(durationMs: Long) {
        quartiles.updateDuration(durationMs)
        audibility.updateDuration(durationMs)
    }

    /** Call when playback of the ad has ended. */
    fun onEnded() {
        quartiles.onComplete()
    }

    /** True once the ad's position has reached (or passed) its declared skip offset. */
    fun skipVisibleAt(positionMs: Long): Boolean =
        ad.skipOffsetMs?.let { offsetMs -> positionMs >= offsetMs } ?: false

    /** Fires `skip` once, no matter how many taps — ignored entirely if the ad has no skip offset. */
    fun onSkipTapped() {
        if (ad.skipOffsetMs == null) return
        if (skipTapped) return
        // The flag is set before firing, so a tap made from inside the tracker or listener cannot
        // fire `skip` twice.
        skipTapped = true
        tracker.fire("skip")
        listenerBus("skip")
    }

    /** Fires the creative's ClickTracking exactly once, no matter how many taps. */
    fun onClickTapped() {
        if (clickTapped) return
        // The flag is set before firing, so a repeated tap during the callbacks is ignored.
        clickTapped = true
        tracker.fireClickTracking()
        listenerBus("click")
    }
}
