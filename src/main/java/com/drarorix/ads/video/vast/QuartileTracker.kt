package com.drarorix.ads.video.vast

/**
 * One-shot quartile event tracker. Thresholds are 0/25/50/75% of duration;
 * "complete" is fired by [onComplete]. Fires each event at most once.
 */
class QuartileTracker(
    durationMs: Long,
    private val fire: (event: String) -> Unit,
) {
    private data class Threshold(val event: String, var positionMs: Long)
    companion object {
        private const val MIN_VALID_DURATION_MS = 1_000L // Shorter reported durations are ignored.
    }

    private val thresholds = listOf(
        Threshold("start", 0L),
        Threshold("firstQuartile", durationMs / 4),
        Threshold("midpoint", durationMs / 2),
        Threshold("thirdQuartile", 3 * durationMs / 4),
    )
    private val fired = BooleanArray(thresholds.size)
    private var completeFired = false

    fun onPosition(positionMs: Long) {
        // One position can cross several thresholds, and they fire in list order. For example,
        // with a 40_000 ms duration, a first position of 20_000 fires start, firstQuartile and
        // midpoint together.
        thresholds.forEachIndexed { i, t ->
            if (!fired[i] && positionMs >= t.positionMs) {
                fired[i] = true
                fire(t.event)
            }
        }
    }

    fun onComplete() {
        if (completeFired) return
        completeFired = true
        fire("complete")
    }

    fun updateDuration(durationMs: Long) {
        // After complete, later durations are ignored.
        if (completeFired) return
        if (durationMs < MIN_VALID_DURATION_MS) return
        // Rescale the quartile thresholds unless every event has already fired.
        if (fired.all { it }) return
        // Start stays at 0. Thresholds that have already fired are rescaled too, but they never
        // fire again.
        thresholds[1].positionMs = durationMs / 4
        thresholds[2].positionMs = durationMs / 2
        thresholds[3].positionMs = 3 * durationMs / 4
    }
}
