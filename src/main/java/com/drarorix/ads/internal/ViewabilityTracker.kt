package com.drarorix.ads.internal

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

/**
 * Tracks a single [View] for exposure + dwell and emits exactly one terminal
 * outcome.
 *
 * A view counts as exposed when >= [minVisiblePct] of its area is on screen, it
 * is shown, and its window has focus; it is viewable once it stays exposed
 * contiguously for [dwellMs]. State is re-evaluated on a fixed
 * [TICK_INTERVAL_MS] poll of [View.getGlobalVisibleRect] and
 * [View.hasWindowFocus]. Every change of the visible-area percent is reported
 * via [Listener.onExposureChange].
 *
 * Lifecycle:
 * - [start] kicks off polling.
 * - [stop] tears it down with no outcome.
 * - A viewable event or a timeout ends monitoring and calls [stop] internally;
 *   a finished tracker cannot be started again.
 *
 * @param view The view to track.
 * @param minVisiblePct Minimum visible-area percent to count as exposed.
 * @param dwellMs Milliseconds of contiguous exposure required to be viewable.
 * @param timeoutMs Milliseconds before a never-viewed pass times out.
 * @param clock Injectable monotonic clock (ms); defaults to [SystemClock.elapsedRealtime].
 * @param listener Receives exposure changes, the viewable event, and timeout.
 */
internal class ViewabilityTracker(
  private val view: View,
  private val minVisiblePct: Int,
  private val dwellMs: Long,
  private val timeoutMs: Long = 30 * 60 * 1000L,
  private val clock: () -> Long = SystemClock::elapsedRealtime,
  private val listener: Listener,
) {

  /** Receives exposure and outcome events. */
  interface Listener {
    /** Visible-area percent changed (0..100). Fired whenever the value changes. */
    fun onExposureChange(visiblePct: Int)

    /** The view was contiguously exposed for [dwellMs]. One-shot, terminal. */
    fun onViewable(timeToViewableMs: Long)

    /** Monitoring expired without the view becoming viewable. One-shot, terminal. */
    fun onTimeout()
  }

  private val handler = Handler(Looper.getMainLooper())
  private var running = false
  private var finished = false
  private var startedAt = 0L
  private var exposedSinceMs: Long? = null
  /**
   * -1 is never a computed percent (0..100), so the first tick always reports.
   */
  private var lastReportedPct = -1
  private var exposedNow = false

  private val tickRunnable = object : Runnable {
    override fun run() {
      tick()
      // A tick that finishes clears running, so the chain stops without another post.
      if (running) handler.postDelayed(this, TICK_INTERVAL_MS)
    }
  }

  /** Begin monitoring. No-op if already running or already finished. */
  fun start() {
    // After stop(), start() begins a fresh pass: the timeout clock restarts and the dwell streak
    // is dropped. After finish it stays a no-op.
    if (running || finished) return
    running = true
    startedAt = clock()
    exposedSinceMs = null
    lastReportedPct = -1
    exposedNow = false
    tick()
    // The first tick may already have finished, for example with dwellMs <= 0, so schedule only if
    // still running.
    if (running) handler.postDelayed(tickRunnable, TICK_INTERVAL_MS)
  }

  /** Stop monitoring without emitting a terminal outcome. */
  fun stop() {
    running = false
    handler.removeCallbacks(tickRunnable)
  }

  /** True while the view was exposed at the last tick. */
  val isCurrentlyExposed: Boolean get() = exposedNow

  /**
   * Evaluates the current exposure state once. Does nothing unless running
   * and not yet finished.
   */
  fun tick() {
    if (!running || finished) return
    val now = clock()
    val visiblePct = computeVisiblePct()

    if (visiblePct != lastReportedPct) {
      lastReportedPct = visiblePct
      // Reported before exposedNow is updated, so isCurrentlyExposed still reflects the previous
      // tick inside this callback.
      listener.onExposureChange(visiblePct)
    }

    exposedNow = visiblePct >= minVisiblePct && view.isShown && view.hasWindowFocus()

    if (exposedNow) {
      // Dwell is measured at tick granularity. With dwellMs 1000 and 250 ms ticks, it fires on the
      // fifth consecutive exposed tick (0, 250, 500, 750, 1000).
      val since = exposedSinceMs ?: now.also { exposedSinceMs = it }
      if (now - since >= dwellMs) {
        val elapsed = now - startedAt
        // Returning here stops onTimeout from also firing on the same tick. Dwell reached exactly
        // at the timeout counts as viewable.
        finish { listener.onViewable(elapsed) }
        return
      }
    } else {
      // Any non-exposed tick breaks contiguity, so the dwell count starts over.
      exposedSinceMs = null
    }

    if (now - startedAt >= timeoutMs) {
      finish { listener.onTimeout() }
    }
  }

  private fun finish(deliver: () -> Unit) {
    // finished is set before delivery, so start() or tick() called from the listener is a no-op.
    finished = true
    stop()
    deliver()
  }

  private fun computeVisiblePct(): Int {
    val viewWidth = view.width
    val viewHeight = view.height
    if (viewWidth <= 0 || viewHeight <= 0) return 0

    // Longs avoid Int overflow for large width * height.
    val viewArea = viewWidth.toLong() * viewHeight.toLong()
    val visibleRect = Rect()
    val hasOverlap = view.getGlobalVisibleRect(visibleRect)
    if (!hasOverlap) return 0

    val visibleArea = visibleRect.width().toLong() * visibleRect.height().toLong()
    if (visibleArea <= 0L) return 0
    // Integer division truncates. For a 50x100 view with 50x49 visible: 2450 * 100 / 5000 = 49.
    return ((100L * visibleArea) / viewArea).toInt().coerceIn(0, 100)
  }

  companion object {
    /** Interval between exposure polls, in milliseconds. */
    internal const val TICK_INTERVAL_MS = 250L
  }
}
