package com.drarorix.ads.video.vast

/**
 * Fires [fire] once, when the cumulative time sampled as both viewable and audible
 * reaches half of the media duration. Cumulative time never resets.
 */
class AudibilityMeter(
    halfDurationMs: Long,
    private val clock: () -> Long,
    private val fire: () -> Unit,
) {
    companion object {
        private const val MIN_VALID_DURATION_MS = 1_000L // Shorter reported durations are ignored.
    }

    private var halfDurationMs: Long = halfDurationMs
    private var accumulatedMs = 0L
    private var lastSampleAt: Long? = null
    private var fired = false

    fun sample(viewable: Boolean, audible: Boolean) {
        if (fired) return
        val now = clock()
        val prev = lastSampleAt
        lastSampleAt = now
        // The first sample only sets the baseline, so time before it is never counted.
        if (prev == null) return
        val delta = now - prev
        // A clock that stands still or runs backwards adds nothing, but the baseline has still
        // moved to now.
        if (delta <= 0) return
        if (viewable && audible) {
            accumulatedMs += delta
            if (accumulatedMs >= halfDurationMs) { fired = true; fire() }
        }
    }

    fun updateDuration(durationMs: Long) {
        if (fired) return
        if (durationMs < MIN_VALID_DURATION_MS) return
        // For example, 30_000 ms gives a threshold of 15_000 ms. Durations under one second keep
        // the old threshold.
        halfDurationMs = durationMs / 2
        // Accumulated time is kept, so a shorter duration may fire immediately.
        if (accumulatedMs >= halfDurationMs) { fired = true; fire() }
    }
}
