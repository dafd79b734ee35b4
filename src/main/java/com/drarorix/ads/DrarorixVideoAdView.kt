package com.drarorix.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.internal.DrarorixInternalViewability
import com.drarorix.ads.video.internal.ExoInlinePlayer
import com.drarorix.ads.video.internal.InlinePlayer
import com.drarorix.ads.video.internal.VastAdLoader
import com.drarorix.ads.video.vast.QuartileTracker
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastTracker

private const val MUTED_ICON = "\uD83D\uDD07"   // 🔇
private const val UNMUTED_ICON = "\uD83D\uDD0A" // 🔊

/**
 * [DrarorixVideoAdView] — the view a publisher drops into a layout to render
 * a Drarorix **VAST video** ad.
 *
 * ### Wiring
 * A `vastToken` is handed to this view, which fetches + parses the VAST document, gates
 * playback on viewability, renders the inline player, drives VAST quartile beacons, and
 * surfaces ready/no-ad/error back through the [DrarorixVastVideo.VastListener] contract.
 *
 * ### Exposure ≥ 50% rule
 * Viewability is tracked via the shared [DrarorixInternalViewability] (≥50% exposed for a
 * 2s dwell before `viewable` fires). On [DrarorixInternalViewability]'s `onExposureChange`
 * the view starts/pauses the player, so the video ONLY plays while ≥50% visible.
 *
 * ### Tracking ownership
 * This view OWNS the tracker instance and fires every event itself:
 *  - `start`, quartiles and `complete` as reported by the [QuartileTracker]
 *  - `viewable` at the ≥50%×2s dwell
 *  - `mute` / `unmute` on the sound icon
 *
 * ### Sound-on-tap icon (overlay, bottom-right)
 * A small ~32dp button defaulting to the muted state (🔇). Tapping toggles
 * [InlinePlayer.setVolume] 0/1, swaps the icon (🔇 ↔ 🔊), and fires `unmute`/`mute`.
 *
 * @property vastToken the opaque token identifying the VAST document to load.
 */
class DrarorixVideoAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Opaque token identifying the VAST document to load. */
    var vastToken: String = ""

    /** The lifecycle listener. Defaults to a no-op; set via [setListener]. */
    private var listener: DrarorixVastVideo.VastListener = object : DrarorixVastVideo.VastListener {}

    // ── seams (override for tests; defaults are the live impls) ─────
    private var vastSource: VastSource =
        VastSource { token, cb -> VastAdLoader().load(token, cb) }
    private var playerFactory: (Context) -> InlinePlayer = { ctx -> ExoInlinePlayer(ctx) }
    private var httpSupplier: () -> DrarorixInternalHttp? = { Drarorix.internalHttp() }
    private var viewabilityFactory:
            (View, Int, Long, DrarorixInternalViewability.Listener) -> DrarorixInternalViewability =
        { v, pct, dwell, l -> Drarorix.internalViewabilityTracker(v, pct, dwell, l) }

    /** Secondary constructor used to inject seams. */
    internal constructor(
        context: Context,
        attrs: AttributeSet?,
        vastSource: VastSource,
        playerFactory: (Context) -> InlinePlayer,
        httpSupplier: () -> DrarorixInternalHttp?,
        viewabilityFactory:
            (View, Int, Long, DrarorixInternalViewability.Listener) -> DrarorixInternalViewability,
    ) : this(context, attrs) {
        this.vastSource = vastSource
        this.playerFactory = playerFactory
        this.httpSupplier = httpSupplier
        this.viewabilityFactory = viewabilityFactory
    }

    // ── state ───────────────────────────────────────────────────────
    private var ad: VastAd? = null
    private var tracker: VastTracker? = null
    private var quartiles: QuartileTracker? = null
    private var player: InlinePlayer? = null
    private var viewability: DrarorixInternalViewability? = null
    private var soundIcon: TextView? = null

    private var muted = true // default muted on load
    private var completed = false
    private var isPlaying = false

    private val mainHandler = Handler(Looper.getMainLooper())

    fun setListener(l: DrarorixVastVideo.VastListener) {
        listener = l
    }

    /** Load the VAST doc and, on success, render + run the player/viewability machinery. */
    fun load() {
        try {
            // Tear down any previous ad first, so a second load() never stacks a second player
            // view and sound icon or leaves the old tick loop running.
            stopMachinery()
            vastSource.load(vastToken, object : VastAdLoader.Callback {
                override fun onAd(ad: VastAd) = onAdReceived(ad)
                override fun onNoAd() {
                    runSafely { listener.onNoAd() }
                }
                override fun onError(code: Int, message: String) {
                    runSafely { listener.onError(code, message) }
                }
            })
        } catch (t: Throwable) {
            // Covers only exceptions thrown synchronously by the source; outcomes reported later
            // arrive through the callback.
            runSafely { listener.onError(-1, t.message ?: "load failed") }
        }
    }

    /** Stop playback + viewability tracking. Idempotent and never throws. */
    fun destroy() {
        runSafely { stopMachinery(); ad = null }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching releases the player and stops tracking; playback resumes only after a fresh
        // load().
        runSafely { stopMachinery() }
    }

    // ════════════════════════════════════════════════════════════
    //  load success — wire everything
    // ════════════════════════════════════════════════════════════
    private fun onAdReceived(theAd: VastAd) {
        try {
            // Bail out before touching any state, so without an http client nothing is built and
            // the listener gets an error.
            val http = httpSupplier() ?: run {
                runSafely { listener.onError(-1, "Drarorix not initialized") }
                return
            }
            ad = theAd
            completed = false
            muted = true
            isPlaying = false
            // A completed ad hid the view; the new one shows again.
            visibility = View.VISIBLE

            // tracker + quartiles (OWNED by this view; every beacon fired here)
            tracker = VastTracker(theAd, http)
            // Seeded with the VAST-declared duration; tick() replaces it once the player reports a
            // real one.
            quartiles = QuartileTracker(theAd.durationMs) { event -> routeEvent(event) }

            // inline player seam
            val inline = playerFactory(context)
            player = inline
            inline.setListener(object : InlinePlayer.Listener {
                override fun onEnded() {
                    quartiles?.onComplete()
                }
            })
            addView(inline.view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            inline.prepare(theAd.mediaUrl)
            // Volume 0, muted = true and MUTED_ICON must agree, otherwise the first tap sends the
            // wrong beacon.
            inline.setVolume(0f) // start muted

            // sound-on-tap icon (overlay, bottom-right)
            val icon = buildSoundIcon()
            soundIcon = icon
            val size = dp(ICON_SIZE_DP)
            val params = LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = dp(8f); rightMargin = dp(8f)
            }
            addView(icon, params)
            icon.setOnClickListener { toggleSound() }

            // viewability tracker (>=50% + 2s dwell)
            val v = viewabilityFactory(this, VIEWABLE_PCT, VIEWABLE_DWELL_MS,
                object : DrarorixInternalViewability.Listener {
                    override fun onViewable(@Suppress("UNUSED_PARAMETER") timeToViewableMs: Long) {
                        handleViewable()
                    }
                    override fun onExposureChange(visiblePct: Int) {
                        handleExposureChange(visiblePct)
                    }
                })
            v.start()
            viewability = v

            // start the player-progress tick
            mainHandler.removeCallbacks(tickRunnable)
            mainHandler.post(tickRunnable)

            runSafely { listener.onReady() }
        } catch (t: Throwable) {
            runSafely { listener.onError(-1, t.message ?: "prepare failed") }
        }
    }

    /** Drives QuartileTracker off player position on the main loop. */
    private fun tick() {
        // After completion every tick returns here without touching the player.
        if (completed) return
        val p = player ?: return
        try {
            val duration = p.durationMs()
            // Players commonly report zero or a negative duration until prepared, so only positive
            // values replace the declared duration.
            if (duration > 0L) quartiles?.updateDuration(duration)
            quartiles?.onPosition(p.currentPositionMs())
        } catch (_: Throwable) {
            // position read raced teardown — safe to skip
        }
    }

    /**
     * Reposts itself every TICK_INTERVAL_MS, before the tick runs, so removeCallbacks in
     * stopMachinery ends the loop even when it is reached from within the tick.
     */
    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            mainHandler.postDelayed(this, TICK_INTERVAL_MS)
            tick()
        }
    }

    /**
     * ≥50% rule: only play while exposure ≥ 50%. Plays on exposed, pauses on not.
     */
    private fun handleExposureChange(visiblePct: Int) {
        if (completed) return
        // Exactly 50% counts as exposed. Checking isPlaying makes this edge-triggered: repeated
        // reports in the same state never call play or pause again.
        val exposed = visiblePct >= VIEWABLE_PCT
        try {
            if (exposed && !isPlaying) {
                isPlaying = true
                player?.play()
            } else if (!exposed && isPlaying) {
                isPlaying = false
                player?.pause()
            }
        } catch (_: Throwable) {
            // player torn down mid-transition
        }
    }

    private fun handleViewable() {
        try { tracker?.fire("viewable") } catch (_: Throwable) { /* noop */ }
    }

    private fun toggleSound() {
        try {
            // Flip first so volume, icon and beacon all follow the new state: the first tap from
            // the default sets volume 1, shows the unmuted icon and fires "unmute".
            muted = !muted
            player?.setVolume(if (muted) 0f else 1f)
            soundIcon?.text = if (muted) MUTED_ICON else UNMUTED_ICON
            tracker?.fire(if (muted) "mute" else "unmute")
        } catch (_: Throwable) {
            // noop
        }
    }

    /**
     * Quartile-event router: fires the VAST quartile/complete beacons and forwards the
     * matching [DrarorixVastVideo.VastListener] hook.
     */
    private fun routeEvent(event: String) {
        // The beacon and the listener sit in separate guards, so a failed beacon still notifies
        // the listener and a throwing listener still reaches handleComplete.
        try { tracker?.fire(event) } catch (_: Throwable) { /* noop */ }
        runSafely {
            when (event) {
                "start" -> listener.onStart()
                "firstQuartile" -> listener.onFirstQuartile()
                "midpoint" -> listener.onMidpoint()
                "thirdQuartile" -> listener.onThirdQuartile()
                "complete" -> listener.onComplete()
            }
        }
        // Completion is handled only after the listener has heard "complete".
        if (event == "complete") handleComplete()
    }

    private fun handleComplete() {
        // Set before teardown so tick() and exposure changes become no-ops from here on.
        completed = true
        stopMachinery()
        visibility = View.GONE
    }

    // ════════════════════════════════════════════════════════════
    //  teardown
    // ════════════════════════════════════════════════════════════
    private fun stopMachinery() {
        // Each step is guarded on its own so one failure never skips the rest; this keeps it
        // callable repeatedly from destroy, detach, reload and completion.
        mainHandler.removeCallbacks(tickRunnable)
        try { viewability?.stop() } catch (_: Throwable) { /* noop */ }
        viewability = null
        val p = player
        // Clear the field before releasing, so code reached during release sees no player.
        player = null
        if (p != null) {
            try { p.release() } catch (_: Throwable) { /* noop */ }
            try { (p.view.parent as? ViewGroup)?.removeView(p.view) } catch (_: Throwable) { /* noop */ }
        }
        val icon = soundIcon
        soundIcon = null
        if (icon != null) {
            try { (icon.parent as? ViewGroup)?.removeView(icon) } catch (_: Throwable) { /* noop */ }
        }
        quartiles = null
        tracker = null
        isPlaying = false
    }

    private fun buildSoundIcon(): TextView = TextView(context).apply {
        text = MUTED_ICON
        setTextColor(Color.WHITE)
        textSize = 16f
        gravity = Gravity.CENTER
        // translucent black background behind the icon
        setBackgroundColor(Color.argb(160, 0, 0, 0))
    }

    /**
     * Truncates toward zero: 32dp at density 2.0 gives 64px, and 8dp at 1.5 gives 12px.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    // ── test-only accessors ─────────────────────────────────────────
    @VisibleForTesting internal fun simulateDetach() { onDetachedFromWindow() }
    @VisibleForTesting internal fun simulateExposureChange(visiblePct: Int) {
        handleExposureChange(visiblePct)
    }
    @VisibleForTesting internal fun simulateViewable() { handleViewable() }
    @VisibleForTesting internal fun simulateSoundTap() { toggleSound() }
    @VisibleForTesting internal fun simulateTick() { tick() }
    @VisibleForTesting internal fun isPlayingForTest() = isPlaying
    @VisibleForTesting internal fun isMutedForTest() = muted
    @VisibleForTesting internal fun isCompletedForTest() = completed
    @VisibleForTesting internal fun soundIconForTest(): TextView? = soundIcon

    /**
     * Swallows every Throwable, so listener code can never break the view.
     */
    private fun runSafely(block: () -> Unit) {
        try { block() } catch (_: Throwable) { /* listener code must never break the view */ }
    }

    companion object {
        /**
         * 250 ms means about four position reads per second, which bounds how late a quartile
         * beacon can fire.
         */
        private const val TICK_INTERVAL_MS = 250L
        private const val ICON_SIZE_DP = 32f
        /** ≥50% of the view must be exposed for playback. */
        @VisibleForTesting internal const val VIEWABLE_PCT = 50
        /** Viewability dwell window. */
        @VisibleForTesting internal const val VIEWABLE_DWELL_MS = 2000L
    }
}
