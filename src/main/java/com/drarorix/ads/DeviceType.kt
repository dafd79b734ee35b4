/*
 * Classifies the device as ctv, tablet or mobile; the television UI mode is checked first, so a TV
 * reports ctv whatever its screen width.
 */
package com.drarorix.ads

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

// Coarse device-type classification (mobile / tablet / ctv).
// Closed set: always returns one of the three.
object DeviceType {
    @JvmStatic
    fun resolve(context: Context): String {
        return try {
            val uiModeManager =
                context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            when {
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> "ctv"
                // A smallest width of 600dp or more means tablet; 599dp falls through to mobile.
                context.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
                else -> "mobile"
            }
        } catch (_: Throwable) {
            "mobile"
        }
    }
}
