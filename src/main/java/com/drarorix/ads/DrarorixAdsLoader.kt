/*
 * Plays VAST/VMAP video ads in a Media3 player by acting as its ads loader. start resolves the ad
 * tag on a shared background thread and stores the per-group ads and the AdPlaybackState it
 * produces. While a player is set, a 250 ms tick and player events both feed the current ad
 * position to the progress router and redraw a skip label in the ad view group. Ad completion,
 * skip taps and prepare errors each derive a new AdPlaybackState and publish it to the event
 * listener. A generation token keeps a resolution that finishes after stop, release or a newer
 * start from overwriting state.
 */
package com.drarorix.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.drarorix.ads.internal.HttpResult
import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.video.internal.AdBreakScheduler
import com.drarorix.ads.video.internal.AdProgressRouter
import com.drarorix.ads.video.internal.AdTagResolver
import com.drarorix.ads.video.internal.GenerationGuard
import com.drarorix.ads.video.vast.VastAd
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@UnstableApi
class DrarorixAdsLoader @JvmOverloads constructor(
    private val context: Context,
    private var httpSupplier: () -> DrarorixInternalHttp? = { Drarorix.internalHttp() },
) : AdsLoader {

    // The resolver asks httpSupplier on each use, so it sees a client that only becomes available
    // after this loader is built.
    private val adTagResolver = AdTagResolver { httpSupplier() }
    private val generationGuard = GenerationGuard()
    // Tracking requests go through the supplier too: fire-and-forget gets are dropped while it
    // returns null, but blocking gets throw IllegalStateException.
    private val progressRouter = AdProgressRouter(
        http = object : DrarorixInternalHttp {
            override fun get(url: String) {
                httpSupplier()?.get(url)
            }

            override fun getBlocking(url: String): HttpResult =
                httpSupplier()?.getBlocking(url)
                    ?: throw IllegalStateException("Drarorix not initialized")
        },
        adProvider = { adGroupIndex, adIndexInAdGroup ->
            if (adIndexInAdGroup == 0) adsByGroup[adGroupIndex] else null
        },
    )

    private var player: Player? = null
    private var eventListener: AdsLoader.EventListener? = null
    private var adViewProvider: AdViewProvider? = null

    // Replaced as a whole when a resolution is applied, and emptied on release.
    private var adsByGroup: Map<Int, VastAd?> = emptyMap()
    // The last state handed to the listener; every transition below builds on it, so it must stay
    // in step with what the player was given.
    private var adPlaybackState: AdPlaybackState = AdPlaybackState.NONE
    // Holds (group, index) pairs the user skipped, so that the later return to content is not
    // counted as a completion.
    private val skippedKeys = HashSet<Pair<Int, Int>>()

    // Non-null only while the label is attached; removeOverlay clears it so the next tick builds a
    // fresh one.
    private var overlayLabel: TextView? = null

    private val tickHandler = Handler(Looper.getMainLooper())
    private val tickRunnable = object : Runnable {
        override fun run() {
            routeCurrentPosition()
            updateOverlay()
            // Reschedules itself, so it runs until setPlayer or release removes the callback.
            tickHandler.postDelayed(this, TICK_INTERVAL_MS)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onEvents(eventsPlayer: Player, events: Player.Events) {
            routeCurrentPosition()
            updateOverlay()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // An ad finished when playback moves from an ad back to content.
            if (oldPosition.adGroupIndex != C.INDEX_UNSET &&
                newPosition.adGroupIndex == C.INDEX_UNSET
            ) {
                // Only an ad-to-content move is handled here; the old position names the ad that
                // just left the screen.
                markAdPlayed(oldPosition.adGroupIndex, oldPosition.adIndexInAdGroup)
            }
        }
    }

    override fun setPlayer(player: Player?) {
        // Detaching from the old player and cancelling the tick first keeps one listener and one
        // tick loop per loader, even when setPlayer is called twice with the same player.
        this.player?.removeListener(playerListener)
        tickHandler.removeCallbacks(tickRunnable)
        this.player = player
        if (player != null) {
            player.addListener(playerListener)
            tickHandler.post(tickRunnable)
        } else {
            removeOverlay()
        }
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) {
    }

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        this.adViewProvider = adViewProvider
        this.eventListener = eventListener
        // A new ad tag starts with no skipped ads and no trackers left from an earlier one.
        skippedKeys.clear()
        progressRouter.reset()

        // stop, release and any later start also call invalidate, so their calls make this token
        // stale before the result arrives.
        val generation = generationGuard.invalidate()
        val vmapUrl = adTagDataSpec.uri.toString()

        executor.execute {
            val result = adTagResolver.resolve(adsId, vmapUrl)
            // This block runs on the executor thread, not the main thread.
            generationGuard.runIfCurrent(generation) {
                adsByGroup = result.adsByGroup
                adPlaybackState = result.playbackState
                eventListener.onAdPlaybackState(result.playbackState)
                Drarorix.internalDebugLog(AdBreakScheduler.summarizeForLog(result.playbackState))
            }
        }
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        generationGuard.invalidate()
        // Only the listener registered by start is dropped; a stop carrying another listener
        // leaves it in place.
        if (this.eventListener === eventListener) {
            this.eventListener = null
        }
        removeOverlay()
    }

    override fun handlePrepareComplete(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
    ) {
        // No state transition needed when an ad finishes preparing.
    }

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: IOException,
    ) {
        // Marks just this ad as failed in the published state; the rest of the group is left as it
        // was.
        adPlaybackState = adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup)
        eventListener?.let { publish(it, adPlaybackState) }
    }

    override fun release() {
        // Invalidating first means a resolution still running on the executor cannot repopulate
        // the fields cleared below.
        generationGuard.invalidate()
        tickHandler.removeCallbacks(tickRunnable)
        player?.removeListener(playerListener)
        player = null
        eventListener = null
        removeOverlay()
        adViewProvider = null
        adsByGroup = emptyMap()
        skippedKeys.clear()
        progressRouter.reset()
    }

    // Called from both the tick and onEvents, so the router can see the same position more than
    // once.
    private fun routeCurrentPosition() {
        val current = player ?: return
        if (!current.isPlayingAd) return
        progressRouter.onIsPlayingAd(
            adGroupIndex = current.currentAdGroupIndex,
            adIndexInAdGroup = current.currentAdIndexInAdGroup,
            positionMs = current.currentPosition,
            durationMs = current.duration,
        )
    }

    private fun markAdPlayed(adGroupIndex: Int, adIndexInAdGroup: Int) {
        // A skipped ad leaves through the skip: it neither completed nor played.
        if ((adGroupIndex to adIndexInAdGroup) in skippedKeys) return
        progressRouter.onAdComplete(adGroupIndex, adIndexInAdGroup)
        // Published right after the router is told, and the label for the finished ad is removed.
        adPlaybackState = adPlaybackState.withPlayedAd(adGroupIndex, adIndexInAdGroup)
        eventListener?.let { publish(it, adPlaybackState) }
        removeOverlay()
    }

    private fun updateOverlay() {
        val current = player ?: return
        val provider = adViewProvider ?: return

        if (!current.isPlayingAd) {
            removeOverlay()
            return
        }

        val adGroupIndex = current.currentAdGroupIndex
        val adIndexInGroup = current.currentAdIndexInAdGroup
        // A group without a resolved ad gets no label at all.
        val ad = adsByGroup[adGroupIndex] ?: run {
            removeOverlay()
            return
        }

        val label = overlayLabel ?: buildOverlay(provider) ?: return
        val positionMs = current.currentPosition
        val skipOffsetMs = ad.skipOffsetMs
        // Skippable from the offset itself, for example offset 5000 at position 5000; with a null
        // offset the label only reads the prefix and never becomes clickable.
        val skippable = skipOffsetMs != null && positionMs >= skipOffsetMs

        label.text = buildString {
            append("Anúncio")
            when {
                skippable -> append(" · Pular")
                skipOffsetMs != null -> {
                    // Rounds up to whole seconds. With offset 5000 and position 3200, 1800 ms
                    // left gives 2s; at 4001 it gives 1s and at 0 it gives 5s. It never shows 0
                    // because the ad counts as skippable from the offset on.
                    val remainingSeconds = ((skipOffsetMs - positionMs).coerceAtLeast(0) + 999) / 1_000
                    append(" · Pular em ").append(remainingSeconds).append('s')
                }
            }
        }
        // The listener captures the group and index of this tick, so a tap applies to the ad that
        // was showing when the label was last drawn.
        label.setOnClickListener(
            if (skippable) View.OnClickListener { handleSkipTapped(adGroupIndex, adIndexInGroup, current) }
            else null,
        )
    }

    private fun handleSkipTapped(adGroupIndex: Int, adIndexInGroup: Int, current: Player) {
        val key = adGroupIndex to adIndexInGroup
        // The add returns false for a key already present, so repeated taps skip each (group,
        // index) only once. The set is cleared by start and release.
        if (!skippedKeys.add(key)) return // already skipped this break

        // After this state is published, the seek produces the ad-to-content discontinuity, and
        // markAdPlayed then returns early because the key is already in skippedKeys.
        adPlaybackState = adPlaybackState.withSkippedAd(adGroupIndex, adIndexInGroup)
        eventListener?.let { publish(it, adPlaybackState) }

        // Seek back to the content position; failures are ignored.
        runCatching { current.seekTo(current.contentPosition) }

        removeOverlay()
    }

    private fun buildOverlay(provider: AdViewProvider): TextView? {
        // Returns null if the provider has no ad view group, and updateOverlay then draws nothing
        // on that tick.
        val parent: ViewGroup = provider.adViewGroup ?: return null
        val label = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
            // Black at alpha 160 of 255, so the video stays partly visible behind the text.
            setBackgroundColor(Color.argb(160, 0, 0, 0))
        }
        // Stored before it is attached, so later ticks update this label instead of adding
        // another.
        overlayLabel = label
        parent.addView(
            label,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END,
            ),
        )
        return label
    }

    private fun removeOverlay() {
        val label = overlayLabel ?: return
        (label.parent as? ViewGroup)?.removeView(label)
        overlayLabel = null
    }

    private fun publish(eventListener: AdsLoader.EventListener, state: AdPlaybackState) {
        // Calls on the main thread go straight through; calls from any other thread are posted to
        // the main looper and run later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventListener.onAdPlaybackState(state)
        } else {
            Handler(Looper.getMainLooper()).post { eventListener.onAdPlaybackState(state) }
        }
    }

    // Converts density-independent pixels to whole pixels, truncating; for example 12 at density
    // 2.625 gives 31.5, which becomes 31.
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)
            .toInt()

    companion object {
        // Interval for refreshing progress tracking and the overlay.
        private const val TICK_INTERVAL_MS = 250L

        // The executor lives in the companion, so every loader instance shares one worker thread
        // and resolutions run one at a time in the order they were submitted; the daemon flag
        // keeps the thread from holding the process open.
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "DrarorixAds-VmapLoader").apply { isDaemon = true }
        }
    }
}
