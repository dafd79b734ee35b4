package com.drarorix.ads

import android.content.Context
import android.content.pm.PackageInfo

// Two-stage resolution: a package-info base enriched by the localized app label.
// If the label lookup throws, the package name is used instead; any other failure
// yields a minimal identity rather than failing entirely.
internal data class AppIdentity(
    val appBundle: String,
    val appName: String,
    val appVersion: String,
    val sdkVersion: String,
    val deviceType: String,
) {
    companion object {
        @JvmStatic
        fun from(context: Context, appNameOverride: String?): AppIdentity {
            // Read before the try so both the normal and the fallback identity carry the real
            // package name.
            val pkg = context.packageName
            return try {
                val pm = context.packageManager
                // Step 1: base identity from package info (the real bundle id + version).
                // appVersion prefers versionName, falling back to the version code.
                val pi: PackageInfo = pm.getPackageInfo(pkg, 0)
                // Step 2: localized label enrichment, isolated so a failure degrades to pkg name.
                val name = try {
                    context.applicationInfo.loadLabel(pm).toString()
                } catch (_: Throwable) {
                    // A label failure keeps the real package info; only appName falls back to the
                    // package name.
                    pkg
                }
                AppIdentity(
                    appBundle = pkg,
                    appName = appNameOverride ?: name,
                    appVersion = pi.versionName?.takeIf { it.isNotEmpty() }
                        ?: legacyVersionCode(pi).toString(),
                    sdkVersion = DrarorixSdk.VERSION,
                    deviceType = DeviceType.resolve(context),
                )
            } catch (_: Throwable) {
                // Reached when anything above throws, e.g. getPackageInfo; appVersion stays empty
                // and deviceType is fixed to mobile.
                AppIdentity(
                    appBundle = pkg,
                    appName = appNameOverride ?: pkg,
                    appVersion = "",
                    sdkVersion = DrarorixSdk.VERSION,
                    deviceType = "mobile",
                )
            }
        }

        /**
         * Only consulted when versionName is null or empty; the suppression covers the deprecated
         * field.
         */
        private fun legacyVersionCode(pi: PackageInfo): Int =
            @Suppress("DEPRECATION") pi.versionCode
    }
}
