/*
 * Ad lifecycle callbacks; each has an empty default, so implementers override only those needed.
 */
package com.drarorix.ads

interface DrarorixAdListener {
    fun onAdLoaded() {}
    fun onNoFill() {}
    fun onError(code: Int, message: String) {}
    fun onAdClicked() {}
    fun onImpression() {}
}
