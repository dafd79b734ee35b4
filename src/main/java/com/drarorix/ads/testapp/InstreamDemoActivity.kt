package com.drarorix.ads.testapp

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.drarorix.ads.DrarorixAdsLoader

/**
 * Demo: DrarorixAdsLoader plugged into ExoPlayer as the ads loader.
 *
 * Flow:
 *  1. Read the VAST token from TestConfig.
 *  2. Build the VMAP URL and attach it as the ad tag on the content MediaItem.
 *  3. ExoPlayer plays the content and hands ad playback to the loader.
 *  4. When the content ends outside an ad, the Activity finishes.
 */
class InstreamDemoActivity : Activity() {

    companion object {
        // Big Buck Bunny sample video used as content; the system property drarorix.contentUrl
        // points it elsewhere.
        private val CONTENT_URL = System.getProperty("drarorix.contentUrl")
            ?: "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"

        private const val PLAYING_HINT = "▶ playing (toque/DPAD_CENTER para pausar)"
        private const val PAUSED_HINT = "⏸ paused (toque/DPAD_CENTER para retomar)"
    }

    private var player: ExoPlayer? = null
    private var adsLoader: DrarorixAdsLoader? = null
    private var playerView: PlayerView? = null

    private var playStateHint: TextView? = null
    // Tracks whether the user explicitly paused via tap/DPAD. onResume restores
    // play only when this flag is false.
    private var userPaused: Boolean = false
    /**
     * Guards handleContentEnded so the log line and finish() happen once even if STATE_ENDED is
     * reported again.
     */
    private var contentEndedHandled: Boolean = false

    @SuppressLint("ClickableViewAccessibility", "UnsafeOptInUsageError")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
        }

        // PlayerView also serves as the AdViewProvider for the ads loader.
        // Single-tap toggles play/pause directly on the video area; DPAD_CENTER on a remote
        // does the same in the keyDown handler.
        val pv = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            isFocusable = true
            isFocusableInTouchMode = true
            // Built-in controls are off; tap and DPAD_CENTER are the only play/pause inputs.
            useController = false
            isClickable = true
            setOnClickListener { togglePlayPause() }
        }
        playerView = pv
        root.addView(pv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Subtle play-state hint in the top-left so the user knows tap works.
        val hint = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
            // Alpha 160 of 255, about 63% opaque black behind the hint.
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            text = PLAYING_HINT
        }
        playStateHint = hint
        root.addView(hint, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START
        ).apply {
            setMargins(dp(12f), dp(12f), 0, 0)
        })

        setContentView(root)

        val vmapUrl = buildVmapUrl()
        EventLog.append("instream: contentUrl=$CONTENT_URL adTagUrl=$vmapUrl")

        val loader = DrarorixAdsLoader(context)
        adsLoader = loader

        // The loader goes in through a provider lambda and pv acts as the AdViewProvider; both
        // exist before the player is built.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setLocalAdInsertionComponents({ loader }, pv)

        val exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        player = exoPlayer
        pv.player = exoPlayer
        // The loader must be given this player before prepare() so it can follow content and ad
        // playback.
        loader.setPlayer(exoPlayer)

        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // isPlaying also goes false while buffering, so the hint can read paused without
                // any user action.
                updatePlayStateHint(isPlaying)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Content finished and no ad currently playing → end the demo cleanly.
                if (playbackState == Player.STATE_ENDED && !exoPlayer.isPlayingAd) {
                    handleContentEnded()
                }
            }
        })

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(CONTENT_URL))
            .setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(vmapUrl)).build()
            )
            .build()
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        // Playback starts as soon as the player is ready, without user input.
        exoPlayer.playWhenReady = true

        // Focus is needed for key events (DPAD_CENTER).
        pv.requestFocus()
    }

    /**
     * VMAP URL for the active environment and VAST token, with breaks at
     * start, 50% and end.
     */
    private fun buildVmapUrl(): String {
        val base = TestConfig.activeEnv.baseUrl
        val token = TestConfig.vastToken
        return Uri.parse("$base/vmap/${Uri.encode(token)}").buildUpon()
            .appendQueryParameter("breaks", "start,50%,end")
            .build()
            .toString()
    }

    /**
     * DPAD_CENTER pauses/resumes the player.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            togglePlayPause()
            // Consumed so the default DPAD_CENTER handling doesn't also run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun togglePlayPause() {
        // No-op before onCreate builds the player or after onDestroy clears it.
        val p = player ?: return
        // playWhenReady, not isPlaying, so a tap while buffering pauses too.
        if (p.playWhenReady) {
            // userPaused changes only on these explicit toggles, so onResume won't undo a
            // deliberate pause.
            userPaused = true
            p.pause()
        } else {
            userPaused = false
            p.play()
        }
    }

    private fun updatePlayStateHint(isPlaying: Boolean) {
        playStateHint?.text = if (isPlaying) PLAYING_HINT else PAUSED_HINT
    }

    private fun handleContentEnded() {
        if (contentEndedHandled) return
        contentEndedHandled = true
        EventLog.append("instream: content ended")
        // finish() leads to onDestroy, which releases the player and the loader.
        finish()
    }

    /**
     * Truncates toward zero: 12f at density 2.625 is 31.5, giving 31 px.
     */
    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density).toInt()

    override fun onBackPressed() {
        // Don't tear down the player during an active ad; ignore back until the ad ends.
        val p = player
        if (p != null && p.isPlayingAd) {
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Resume playback unless the user explicitly paused.
        if (!userPaused) {
            // Any error from play() is ignored so resuming never crashes the Activity.
            try {
                player?.play()
            } catch (ignore: Throwable) {}
        }
    }

    override fun onPause() {
        try {
            // Stops playback while in the background; errors are ignored.
            player?.pause()
        } catch (ignore: Throwable) {}
        super.onPause()
    }

    override fun onDestroy() {
        player?.release()
        // Nulled so togglePlayPause and onBackPressed see no player after release.
        player = null
        adsLoader?.release()
        adsLoader = null
        playerView = null
        super.onDestroy()
    }

    // === Test-only hooks ===
    // Let tests reach private state without reflection.

    /** Player view used as AdViewProvider. */
    internal fun playerViewForTest(): PlayerView? = playerView

    /** Whether the user's last action paused the player. */
    internal val isUserPausedForTest: Boolean get() = userPaused

    /** Runs the content-ended path without waiting for the player to reach STATE_ENDED. */
    internal fun simulateContentEndedForTest() = handleContentEnded()

    /** Whether handleContentEnded has already run for this Activity. */
    internal val isContentEndedHandledForTest: Boolean get() = contentEndedHandled
}
