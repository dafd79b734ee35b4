/*
 * Keeps a preloaded interstitial and its callbacks under a random id until InterstitialActivity
 * claims it; each id can be claimed once.
 */
package com.drarorix.ads.internal

import com.drarorix.ads.BeaconSink

/** From [com.drarorix.ads.DrarorixInterstitial.show] to the [InterstitialActivity] it starts. */
internal object InterstitialAdHolder : AdHolder<InterstitialAdHolder.Entry>() {

    class Entry(
        val payload: ServePayload,
        val closeButtonDelaySeconds: Int,
        val beaconSink: BeaconSink,
        val onClicked: () -> Unit,
        val onClosed: () -> Unit,
    )
}
