/*
 * Adapts a Media3 ExoPlayer to the InlinePlayer interface and renders it in a PlayerView with its
 * controls hidden. Each method forwards to the player: prepare sets a single media item, and play
 * and pause toggle playWhenReady. A player listener registered at construction reports the ended
 * state to the most recently set listener.
 */
package com.drarorix.ads.video.internal

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** [InlinePlayer] backed by Media3 ExoPlayer rendering into a [PlayerView]. */
internal class ExoInlinePlayer(context: Context) : InlinePlayer {

    private val exo: ExoPlayer = ExoPlayer.Builder(context).build()
    private val playerView: PlayerView = PlayerView(context).apply {
        useController = false
        player = exo
    }

    override val view: View = playerView

    /**
     * Holds only one listener, and setListener replaces it; an end of playback before any listener
     * is set is dropped.
     */
    private var listener: InlinePlayer.Listener? = null

    init {
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) listener?.onEnded()
            }
        })
    }

    override fun prepare(mediaUrl: String) {
        exo.setMediaItem(MediaItem.fromUri(Uri.parse(mediaUrl)))
        exo.prepare()
    }

    override fun setVolume(volume: Float) {
        exo.volume = volume
    }

    override fun play() {
        exo.playWhenReady = true
    }

    override fun pause() {
        exo.playWhenReady = false
    }

    override fun release() {
        exo.release()
    }

    /**
     * A negative position is clamped to 0.
     */
    override fun currentPositionMs(): Long = exo.currentPosition.coerceAtLeast(0L)

    /**
     * The duration is passed through unclamped, so an unknown duration reaches callers as Media3's
     * unset constant.
     */
    override fun durationMs(): Long = exo.duration

    override fun setListener(listener: InlinePlayer.Listener) {
        this.listener = listener
    }
}
