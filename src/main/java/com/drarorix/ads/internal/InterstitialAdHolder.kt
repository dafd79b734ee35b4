package com.drarorix.ads.internal

import com.drarorix.ads.BeaconSink
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands an interstitial from [com.drarorix.ads.DrarorixInterstitial.show] to the
 * [InterstitialActivity] it starts: the entry waits here under an id carried by the intent, and
 * the Activity claims it with [remove].
 */
internal object InterstitialAdHolder {

    class Entry(
        val payload: ServePayload,
        val closeButtonDelaySeconds: Int,
        val beaconSink: BeaconSink,
        val onClicked: () -> Unit,
        val onClosed: () -> Unit,
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    fun put(entry: Entry): String = UUID.randomUUID().toString().also { entries[it] = entry }

    /** Takes the entry out; null when there is none (already claimed or dropped). */
    fun remove(id: String): Entry? = entries.remove(id)
}
