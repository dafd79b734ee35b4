/*
 * Produces a visitor id kept in default shared preferences across launches and a new random
 * session id on every load call.
 */
package com.drarorix.ads

import android.content.Context
import android.preference.PreferenceManager
import java.util.UUID

internal class Ids private constructor(
    val visitorId: String,
    val sessionId: String,
) {
    companion object {
        private const val PREFS_KEY_VISITOR_ID = "mk_visitor_id"

        @JvmStatic
        fun load(context: Context): Ids {
            val visitor = try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val existing = prefs.getString(PREFS_KEY_VISITOR_ID, null)
                // An empty stored id is replaced just like an absent one.
                if (existing.isNullOrEmpty()) {
                    val generated = UUID.randomUUID().toString()
                    prefs.edit().putString(PREFS_KEY_VISITOR_ID, generated).apply()
                    generated
                } else {
                    existing
                }
            } catch (_: Throwable) {
                // A preferences failure gives an unsaved random visitor id, so the next load
                // yields a different one.
                UUID.randomUUID().toString()
            }
            return Ids(visitorId = visitor, sessionId = UUID.randomUUID().toString())
        }
    }
}
