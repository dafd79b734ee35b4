package com.drarorix.ads.internal

/**
 * Minimal HTTP surface used inside the SDK. Production wiring is [Http].
 */
interface DrarorixInternalHttp {

    /** Fire-and-forget GET. */
    fun get(url: String)

    /** Synchronous, blocking GET that returns the response as an [HttpResult]. */
    fun getBlocking(url: String): HttpResult
}
