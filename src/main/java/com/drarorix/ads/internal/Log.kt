package com.drarorix.ads.internal

import android.os.Handler
import android.os.Looper
import com.drarorix.ads.DrarorixDebugListener

/**
 * SDK-internal debug logger. Single choke-point for the SDK's diagnostic prints.
 *
 * Optional [listener] parameter lets internal callers re-route the message to an
 * in-process observer. The listener delivery is independent of the logcat print.
 *
 * `android.util.Log.d` is wrapped so a failing framework call never throws out
 * of the SDK.
 */
internal object Log {

    private const val TAG = "DrarorixAds"

    /**
     * Lazy, so the Handler is only built the first time a listener message arrives off the main
     * thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Print [message] to logcat at DEBUG level and forward it to [listener] if
     * one is supplied. Wrapped in `try { } catch (_: Throwable) {}` so a logging
     * failure can never take down the SDK.
     */
    @JvmStatic
    @JvmOverloads
    fun d(message: String, listener: DrarorixDebugListener? = null) {
        try {
            android.util.Log.d(TAG, message)
        } catch (_: Throwable) {
            // Logging must never throw out of the SDK.
        }
        // The logcat print above always happens, with or without a listener.
        if (listener == null) return
        try {
            // Hop to the main thread if we're not already there, so the
            // listener always receives its callbacks on main.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                deliver(listener, message)
            } else {
                mainHandler.post { deliver(listener, message) }
            }
        } catch (_: Throwable) {
            // Listener-delivery failure MUST NOT take down the SDK.
        }
    }

    private fun deliver(listener: DrarorixDebugListener, message: String) {
        // Posted lambdas run outside the try in d, so delivery needs its own catch.
        try {
            listener.onEvent(message)
        } catch (_: Throwable) {
            // Defensive — a throwing listener must not break the caller.
        }
    }
}
