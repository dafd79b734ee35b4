/*
 * Plays a claimed VAST ad full screen. onCreate claims the holder entry and builds
 * AdPlayerController from a QuartileTracker, an AudibilityMeter and the VAST tracker. It then lays
 * out a player whose root takes taps and a hidden skip button, prepares the media and fires the
 * impression. While the activity is resumed, a self-reposting tick feeds the controller the
 * player's duration and position. Quartile events fire the beacon and then the listener; complete,
 * skip and Back close the activity. onClose reaches the listener at most once, whether it comes
 * from close() or from onDestroy.
 */
package com.drarorix.ads.video.internal

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.drarorix.ads.Drarorix
import com.drarorix.ads.video.vast.AudibilityMeter
import com.drarorix.ads.video.vast.QuartileTracker

/**
 * Full-screen VAST video started by [com.drarorix.ads.DrarorixVastVideo.display]. Claims its
 * [VastVideoHolder] entry, plays the media through [ExoInlinePlayer] and drives
 * [AdPlayerController] from a player-position tick; the full-screen view always counts as in view.
 */
internal class VastVideoActivity : Activity() {

    /**
     * Null until claimed; each callback and handler returns early on null, as happens after an
     * unclaimed start finishes.
     */
    private var entry: VastVideoHolder.Entry? = null
    private var player: InlinePlayer? = null
    private var controller: AdPlayerController? = null
    private var skipButton: View? = null
    /**
     * close() and onDestroy both call reportClose, and this flag keeps onClose to a single call.
     */
    private var closeReported = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every TICK_INTERVAL_MS until onPause or onDestroy removes it.
     */
    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, TICK_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // remove() takes the entry out, so a second onCreate with the same intent finds nothing
        // and finishes at once.
        val claimed = intent.getStringExtra(EXTRA_AD_ID)?.let { VastVideoHolder.remove(it) }
        if (claimed == null) {
            finish()
            return
        }
        entry = claimed
        val ad = claimed.ad
        val quartiles = QuartileTracker(ad.durationMs) { event -> onQuartile(event) }
        // Dwell and audibility are durations: measured on the monotonic clock, as viewability is.
        val audibility = AudibilityMeter(ad.durationMs / 2, SystemClock::elapsedRealtime) {
            // Reaching the threshold only writes a debug line; for a 30000 ms ad, the threshold
            // passed above is 15000 ms.
            Drarorix.internalDebugLog("vast: audible and in view for half the duration")
        }
        // Events the controller emits go to onControllerEvent, which handles "skip" and "click".
        controller = AdPlayerController(ad, claimed.tracker, quartiles, audibility, SystemClock::elapsedRealtime) { event ->
            onControllerEvent(event)
        }

        val p = ExoInlinePlayer(this)
        player = p
        p.setListener(object : InlinePlayer.Listener {
            override fun onEnded() {
                // End of playback is only passed to the controller; the activity closes on the
                // complete quartile, on skip, or on Back.
                controller?.onEnded()
            }
        })
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // The player view takes no clicks of its own, so a tap on the video lands here.
            setOnClickListener { onVideoTapped() }
        }
        root.addView(p.view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Stays GONE until a tick finds skipVisibleAt(position) true.
        val skip = TextView(this).apply {
            text = SKIP_LABEL
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(dp(16f), dp(8f), dp(16f), dp(8f))
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            visibility = View.GONE
            // The tap goes to the controller, and the resulting "skip" event comes back through
            // onControllerEvent, which closes the activity.
            setOnClickListener { controller?.onSkipTapped() }
        }
        skipButton = skip
        root.addView(skip, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END,
        ).apply { setMargins(0, 0, dp(16f), dp(16f)) })
        setContentView(root)

        // Playback waits for onResume; the impression is fired here, before any frame has played.
        p.prepare(ad.mediaUrl)
        p.setVolume(1f)
        claimed.tracker.fireImpression()
    }

    override fun onResume() {
        super.onResume()
        player?.play()
        // Removing first keeps a repeated onResume from starting a second tick chain at double the
        // rate.
        handler.removeCallbacks(tickRunnable)
        handler.post(tickRunnable)
    }

    override fun onPause() {
        // Ticking stops before the pause, so no position read is made while the player is pausing.
        handler.removeCallbacks(tickRunnable)
        player?.pause()
        super.onPause()
    }

    private fun tick() {
        val p = player ?: return
        val c = controller ?: return
        try {
            // Media3 reports no duration until the media is prepared.
            val duration = p.durationMs()
            // Only positive durations are passed on, so zero or negative values from an unprepared
            // player are ignored.
            if (duration > 0L) c.updateDuration(duration)
            val position = p.currentPositionMs()
            // Fixed values, because the view fills the screen, the volume is set to 1 in onCreate
            // and it is never muted.
            c.tick(position, viewablePct = 100, volumePct = 100, muted = false)
            // The tick only shows the button; once shown, it stays visible.
            if (c.skipVisibleAt(position)) skipButton?.visibility = View.VISIBLE
        } catch (_: Throwable) {
            // position read raced teardown — safe to skip
        }
    }

    /** Quartile events: the VAST beacon, then the listener's hook; complete ends the ad. */
    private fun onQuartile(event: String) {
        val e = entry ?: return
        // Beacon and listener each run in their own runCatching, so a throwing listener still lets
        // the beacon fire and complete still closes.
        runCatching { e.tracker.fire(event) }
        runCatching {
            when (event) {
                "start" -> e.listener.onStart()
                "firstQuartile" -> e.listener.onFirstQuartile()
                "midpoint" -> e.listener.onMidpoint()
                "thirdQuartile" -> e.listener.onThirdQuartile()
                "complete" -> e.listener.onComplete()
            }
        }
        // Complete closes the activity only after both the beacon and the listener hook have run.
        if (event == "complete") close()
    }

    private fun onControllerEvent(event: String) {
        // With no entry, controller events are dropped.
        val listener = entry?.listener ?: return
        when (event) {
            "skip" -> {
                runCatching { listener.onSkip() }
                close()
            }
            "click" -> runCatching { listener.onAdClicked() }
        }
    }

    private fun onVideoTapped() {
        val e = entry ?: return
        controller?.onClickTapped()
        // With no clickThroughUrl, only the controller learns of the tap; a failure to open the
        // URL is swallowed.
        e.ad.clickThroughUrl?.let { url -> runCatching { Drarorix.internalOpenUrl(this, url) } }
    }

    private fun close() {
        // onDestroy follows finish() and calls reportClose again; the flag makes that second call
        // do nothing.
        reportClose()
        finish()
    }

    private fun reportClose() {
        // With no entry, the flag stays unset and nothing is reported.
        val listener = entry?.listener ?: return
        if (closeReported) return
        closeReported = true
        runCatching { listener.onClose() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes at any time, unlike the interstitial, which waits for its close button.
        close()
    }

    override fun onDestroy() {
        // The tick is removed before release, and player is nulled, so a tick that was already
        // posted returns early.
        handler.removeCallbacks(tickRunnable)
        player?.release()
        player = null
        // Covers an activity destroyed without close(), so the listener still gets onClose.
        reportClose()
        super.onDestroy()
    }

    /**
     * Density scaling truncated to int: 16 dp at density 2.0 gives 32 px, and at 1.5 gives 24 px.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    companion object {
        const val EXTRA_AD_ID = "com.drarorix.ads.video.EXTRA_AD_ID"
        // 250 ms means four position updates per second.
        private const val TICK_INTERVAL_MS = 250L
        private const val SKIP_LABEL = "Skip \u25B6"
    }
}
