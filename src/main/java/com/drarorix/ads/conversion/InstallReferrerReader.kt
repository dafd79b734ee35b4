package com.drarorix.ads.conversion

import android.content.Context
import android.preference.PreferenceManager
import com.android.installreferrer.api.InstallReferrerClient

/**
 * One-shot Play Install Referrer reader that extracts Drarorix's conversion cid.
 *
 * Only Drarorix's `mk_cid` referrer parameter is extracted.
 */
class InstallReferrerReader(
    private val clientFactory: (Context) -> ReferrerClient = { GooglePlayReferrerClient(it) },
) {

    /**
     * Connects to the Play Install Referrer, extracts `mk_cid` and invokes [onCid] with
     * the result. Runs only once: the read-done flag is written to the default
     * SharedPreferences before the connection is started.
     *
     * @param context      application (or activity) context — used to obtain the referrer client.
     * @param onCid        called when `mk_cid` is found.
     */
    fun readOnce(
        context: Context,
        onCid: (cid: String) -> Unit,
    ) {
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (prefs.getBoolean(PREFS_KEY_READ_DONE, false)) return
            // The flag is written before connecting. A crash, an error response or an absent cid
            // is therefore never retried for this preferences file.
            prefs.edit().putBoolean(PREFS_KEY_READ_DONE, true).apply()

            val client = clientFactory(context)
            client.startConnection { responseCode ->
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    // Failures from reading, parsing or onCid are swallowed here, so endConnection
                    // below still runs.
                    try {
                        val referrer = client.installReferrer()
                        val parsed = parseCid(referrer)
                        if (parsed != null) {
                            onCid(parsed)
                        }
                    } catch (_: Throwable) {
                    }
                }
                // The connection is closed on every response code, not only OK.
                client.endConnection()
            }
        } catch (_: Throwable) {
        }
    }

    companion object {
        private const val PREFS_KEY_READ_DONE = "mk_referrer_read_done"

        /**
         * Parses the referrer string (key=value pairs separated by `&`) and returns the
         * `mk_cid` value, or null if absent or empty.
         */
        @JvmStatic
        fun parseCid(referrer: String?): String? {
            if (referrer.isNullOrEmpty()) return null
            return try {
                // The first mk_cid pair wins and the key match is exact. limit = 2 keeps later '='
                // in the value, so "a=1&mk_cid=x=y" yields "x=y". No URL decoding is done, and
                // "mk_cid=" yields null.
                referrer.split("&")
                    .asSequence()
                    .map { it.split("=", limit = 2) }
                    .firstOrNull { it.size == 2 && it[0] == "mk_cid" }
                    ?.get(1)
                    ?.takeIf { it.isNotEmpty() }
            } catch (_: Throwable) {
                null
            }
        }
    }
}
