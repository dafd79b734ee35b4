package com.drarorix.ads.video.internal

import android.os.Handler
import android.os.Looper

/**
 * Cancellation-token guard: an in-flight async load observes a single monotonic generation
 * counter and discards its result once the owner is torn down or re-showed. Incrementing the
 * generation invalidates every pending callback keyed off any older token.
 */
internal class GenerationGuard {

    private var generation = 0

    /** Increments the generation, invalidating every pending callback keyed off older tokens. */
    fun invalidate(): Int {
        // Starts from 0, so the first token handed out is 1.
        generation += 1
        return generation
    }

    /**
     * Runs [block] on the main thread only if [token] is still the current generation at the
     * moment it executes. If already on the main thread, the check and [block] run immediately;
     * otherwise they are posted to the main looper.
     */
    fun runIfCurrent(token: Int, block: () -> Unit) {
        val task = Runnable {
            // The token is compared when the task runs, not when it is posted, so an invalidate()
            // in between drops the block.
            if (token == generation) block()
        }
        // On the main thread the check is synchronous, so only an earlier invalidate() can cancel
        // it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            Handler(Looper.getMainLooper()).post(task)
        }
    }
}
