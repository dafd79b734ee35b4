// STAND-IN for the Play Store's install-referrer service, a host app that Robolectric (the Android
// host here) leaves out. Not the Play Store: it makes Robolectric's Android look like a device with
// the Play Store installed, so that the installreferrer library's own code binds and asks it.
package com.drarorix.stub

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStoreReferrerStub {
    private const val PACKAGE = "com.android.vending"
    private const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private const val VERSION = 80837300

    /**
     * Installs the Play Store with its referrer service, which hands back [referrer]: the referrer
     * of the store link that the user installed [app] from.
     */
    fun install(app: Application, referrer: String) {
        val component = ComponentName(PACKAGE, SERVICE)
        val intent = Intent(ACTION).setComponent(component)
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            versionCode = VERSION
        })
        packageManager.addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = PACKAGE; name = SERVICE }
        })
        val service = object : IGetInstallReferrerService.Stub() {
            // The service's one call: the referrer details of the asking package's install.
            override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service)
    }
}
