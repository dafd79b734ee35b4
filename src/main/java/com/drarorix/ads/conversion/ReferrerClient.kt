package com.drarorix.ads.conversion

/**
 * Minimal abstraction over the Play install referrer client used by [InstallReferrerReader].
 *
 * The concrete [GooglePlayReferrerClient] wraps the real client.
 */
interface ReferrerClient {
    /**
     * Starts the connection. Result delivered via [onSetupFinished] callback:
     * 0 = OK (InstallReferrerResponse.OK), other values = errors (feature not supported, service unavailable, etc.).
     */
    fun startConnection(onSetupFinished: (responseCode: Int) -> Unit)

    /**
     * Returns the raw install-referrer string (e.g. `mk_cid=abc&something=xyz`), or null.
     * Only valid after a successful [startConnection] callback (responseCode == 0).
     */
    fun installReferrer(): String?

    /** Closes the connection. Safe to call even if not connected. */
    fun endConnection()
}
