/*
 * Holds app-wide SDK settings; the banner reads baseUrl when rendering HTML creatives.
 */
package com.drarorix.ads

class DrarorixConfig @JvmOverloads constructor(
    val appName: String? = null,
    val collectLocation: Boolean = false,
    val baseUrl: String = "https://track.adserver.example",
    val debugListener: DrarorixDebugListener? = null
)
