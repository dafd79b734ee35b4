package com.drarorix.ads.conversion

import android.content.SharedPreferences

/**
 * Persists the conversion `mk_cid` together with its source and the time it was stored.
 *
 * [current] applies a 30-day lookback measured with [clock] (by default
 * [System.currentTimeMillis]). Once the 30-day window passes, [current] returns null,
 * but the stored value is not deleted; calling [store] again refreshes the timestamp.
 */
class ConversionStore(
    private val prefs: SharedPreferences,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // The three keys go through one editor, so they are written together; any failure is swallowed
    // and the previous values stay.
    fun store(mkCid: String, source: String) {
        try {
            prefs.edit()
                .putString(KEY_CID, mkCid)
                .putString(KEY_SOURCE, source)
                .putLong(KEY_STORED_AT_MS, clock())
                .apply()
        } catch (_: Throwable) {
        }
    }

    fun current(): String? = try {
        val cid = prefs.getString(KEY_CID, null)
        // An empty cid is treated the same as a missing one.
        if (cid.isNullOrEmpty()) {
            null
        } else {
            val storedAt = prefs.getLong(KEY_STORED_AT_MS, 0L)
            // The check is inclusive: exactly 30 days after storing still returns the cid. A
            // missing timestamp reads as 0, so the age is huge and null is returned.
            if (clock() - storedAt <= LOOKBACK_MS) {
                cid
            } else {
                null
            }
        }
    } catch (_: Throwable) {
        null
    }

    companion object {
        private const val KEY_CID = "mk_conversion_cid"
        private const val KEY_SOURCE = "mk_conversion_source"
        private const val KEY_STORED_AT_MS = "mk_conversion_stored_at_ms"
        private const val LOOKBACK_DAYS = 30L
        /**
         * 30 × 86,400,000 = 2,592,000,000 ms. This is above Int.MAX_VALUE, so the Long operands
         * are required.
         */
        private const val LOOKBACK_MS = LOOKBACK_DAYS * 24 * 60 * 60 * 1000L
    }
}
