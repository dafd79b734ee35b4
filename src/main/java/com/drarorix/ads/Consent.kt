package com.drarorix.ads

import android.content.Context
import android.preference.PreferenceManager

// TCF consent signal read straight from the device's default shared prefs (IAB TCF keys).
// The well-known preference keys are read defensively. Absent keys -> nulls.
data class Consent(val gdprApplies: Int?, val tcString: String?) {
    companion object {
        private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
        private const val KEY_TC_STRING = "IABTCF_TCString"

        @JvmStatic
        fun read(context: Context): Consent {
            return try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // Absent key -> null. getInt always needs a default arg, so gate on
                // contains() to preserve "absent -> null".
                val gdprApplies = if (prefs.contains(KEY_GDPR_APPLIES)) {
                    // A stored value of another type makes getInt throw, which the catch below
                    // turns into all-null consent.
                    prefs.getInt(KEY_GDPR_APPLIES, 0)
                } else null
                // An empty stored string is passed through as is, not mapped to null.
                val tcString = prefs.getString(KEY_TC_STRING, null)
                Consent(gdprApplies, tcString)
            } catch (_: Throwable) {
                Consent(null, null)
            }
        }
    }
}
