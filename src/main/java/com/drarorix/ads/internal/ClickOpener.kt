package com.drarorix.ads.internal

import android.content.Context

/**
 * Opens a click-through URL.
 */
fun interface ClickOpener {
    /**
     * Receives the raw URL from a creative click. Nothing reports success back to the caller.
     */
    fun open(context: Context, url: String)
}
