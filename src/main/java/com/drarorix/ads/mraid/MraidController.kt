package com.drarorix.ads.mraid

/**
 * State machine for MRAID `expand()` / `resize()` / `close()`.
 *
 * The controller only validates transitions (e.g. resize() is rejected for the
 * interstitial placement) and delegates the view work to [Host].
 */
internal class MraidController(
    val placementType: String,
    private val host: Host
) {
    /**
     * Transitions: LOADING→DEFAULT on onReady; DEFAULT→EXPANDED or RESIZED; close() steps
     * EXPANDED/RESIZED back to DEFAULT, then DEFAULT to HIDDEN.
     */
    enum class State { LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN }

    interface Host {
        fun showExpanded()
        fun applyResize(w: Int, h: Int)
        fun collapse()
        fun hide()
    }

    private var state: State = State.LOADING

    fun getState(): State = state

    fun onReady() {
        if (state == State.LOADING) state = State.DEFAULT
    }

    fun expand(): Boolean {
        if (state != State.DEFAULT) return false
        state = State.EXPANDED
        host.showExpanded()
        return true
    }

    fun resize(w: Int, h: Int): Boolean {
        if (placementType == "interstitial") return false
        // RESIZED may resize again with new dimensions, but EXPANDED must close() before resizing.
        if (state != State.DEFAULT && state != State.RESIZED) return false
        state = State.RESIZED
        host.applyResize(w, h)
        return true
    }

    fun close(): Boolean = when (state) {
        State.EXPANDED, State.RESIZED -> {
            state = State.DEFAULT
            host.collapse()
            true
        }
        State.DEFAULT -> {
            state = State.HIDDEN
            host.hide()
            true
        }
        // Before onReady and after hide, close() is refused and host is untouched.
        State.LOADING, State.HIDDEN -> false
    }
}
