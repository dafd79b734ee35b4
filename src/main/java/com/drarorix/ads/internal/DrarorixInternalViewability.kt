package com.drarorix.ads.internal

/**
 * Internal abstraction over the viewability source, so it can be swapped for
 * another implementation.
 */
interface DrarorixInternalViewability {

    /** Registers listeners and kicks the sampler. */
    fun start()

    /** Unregisters listeners and stops the sampler. */
    fun stop()

    /**
     * Callback surface from the viewability source.
     */
    interface Listener {
        /** Fired when the source transitions to viewable. */
        fun onViewable(timeToViewableMs: Long)

        /** Fired when the visible percentage changes. */
        fun onExposureChange(visiblePct: Int)
    }
}
