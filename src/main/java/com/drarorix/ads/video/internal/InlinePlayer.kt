package com.drarorix.ads.video.internal

import android.view.View

/**
 * Internal seam over the inline video player so its controller logic can be driven with a fake.
 */
internal interface InlinePlayer {
    val view: View
    fun prepare(mediaUrl: String)
    fun setVolume(volume: Float)
    fun play()
    fun pause()
    fun release()
    fun currentPositionMs(): Long
    fun durationMs(): Long

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    fun setListener(listener: Listener)

    interface Listener {
        // The only callback; there are no error or progress events.
        fun onEnded()
    }
}
