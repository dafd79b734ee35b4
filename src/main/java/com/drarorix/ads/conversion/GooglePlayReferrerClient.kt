/*
 * Adapts the Play install referrer client to ReferrerClient. startConnection passes the setup
 * response code to the caller's callback. installReferrer then reads the raw referrer string, and
 * endConnection closes the client. Any throwable from reading or closing is swallowed, and a
 * failed read returns null.
 */
package com.drarorix.ads.conversion

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * [ReferrerClient] implementation backed by [InstallReferrerClient].
 *
 * Maps the 3-method [ReferrerClient] interface to [InstallReferrerClient] +
 * [InstallReferrerStateListener].
 */
class GooglePlayReferrerClient(context: Context) : ReferrerClient {

    private val client: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()

    override fun startConnection(onSetupFinished: (responseCode: Int) -> Unit) {
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                onSetupFinished(responseCode)
            }
            // A service disconnect is ignored and no reconnect is attempted, so the caller only
            // hears the setup result.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    override fun installReferrer(): String? = try {
        // Yields null when the referrer details object is null.
        client.installReferrer?.installReferrer
    } catch (_: Throwable) {
        null
    }

    override fun endConnection() {
        try {
            client.endConnection()
        } catch (_: Throwable) {
        }
    }
}
