/*
 * Checks the pieces attribution rests on: ConversionStore's lookback window under an injected
 * clock, InstallReferrerReader's cid parsing, and its once-only reading through a fake
 * ReferrerClient. It also covers visitor and session ids, AppIdentity's fallbacks when the label,
 * version or package manager fails, and DeviceType's order of precedence. Most tests clear the
 * default SharedPreferences first, because the stored cid, the record of a referrer read and the
 * visitor id all live there.
 */
package com.drarorix.ads.conversion

import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.preference.PreferenceManager
import com.drarorix.ads.AppIdentity
import com.drarorix.ads.DeviceType
import com.drarorix.ads.Ids
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules attribution rests on: lookback, referrer parsing, ids, identity and device type. */
@RunWith(RobolectricTestRunner::class)
class AttributionRulesTest {

    /**
     * A getter, so every use returns the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun conversionCidLastsThirtyDaysInclusive() {
        var now = 1_000L
        // The clock lambda reads the local now, so the test moves time by assigning to it.
        val store = ConversionStore(prefs().also { it.edit().clear().commit() }) { now }
        assertNull(store.current())
        store.store("cid", "deeplink")
        // Exactly 30 days later (2,592,000,000 ms) the cid is still current. One millisecond more
        // and it has expired.
        now += 30L * 24 * 60 * 60 * 1000
        assertEquals("cid", store.current())
        now += 1
        assertNull(store.current())
        // After an empty cid is stored, nothing is current even with the clock set back to the
        // first store time.
        store.store("", "deeplink")
        now = 1_000L
        assertNull(store.current())
    }

    @Test
    fun referrerCidIsParsedAndTheReferrerReadOnlyOnce() {
        // The first mk_cid wins, and its value is everything after the first '=', so "mk_cid=x=y"
        // gives "x=y". An empty value, a key that merely ends in mk_cid, and null input all give
        // null.
        assertEquals("x=y", InstallReferrerReader.parseCid("a=1&mk_cid=x=y&mk_cid=z"))
        assertNull(InstallReferrerReader.parseCid("mk_cid="))
        assertNull(InstallReferrerReader.parseCid("xmk_cid=1&utm=2"))
        assertNull(InstallReferrerReader.parseCid(null))

        val calls = mutableListOf<String>()
        // With setup code 2 the reader connects and disconnects without reading the referrer.
        var response = 2
        val client = object : ReferrerClient {
            override fun startConnection(onSetupFinished: (responseCode: Int) -> Unit) {
                calls += "start"
                onSetupFinished(response)
            }
            override fun installReferrer(): String { calls += "read"; return "utm_source=x&mk_cid=abc" }
            override fun endConnection() { calls += "end" }
        }
        val cids = mutableListOf<String>()
        prefs().edit().clear().commit()
        InstallReferrerReader { client }.readOnce(app) { cids += it }
        assertEquals(listOf("start", "end"), calls)
        // A different setup code does not matter here: the second readOnce makes no calls at all,
        // because the first attempt is already recorded in prefs.
        response = 0
        InstallReferrerReader { client }.readOnce(app) { cids += it }
        assertEquals(2, calls.size)

        // Clearing prefs lets the reader run again. This time it connects, reads, passes abc to
        // the callback and ends the connection.
        prefs().edit().clear().commit()
        InstallReferrerReader { client }.readOnce(app) { cids += it }
        assertEquals(listOf("abc"), cids)
        assertEquals(listOf("start", "end", "start", "read", "end"), calls)
    }

    @Test
    fun visitorIdPersistsAndSessionIdIsNewPerLoad() {
        // An empty stored visitor id is replaced with a generated one, which later loads return
        // unchanged, while each load draws a new session id.
        prefs().edit().putString("mk_visitor_id", "").commit()
        val first = Ids.load(app)
        val second = Ids.load(app)
        assertNotEquals("", first.visitorId)
        assertEquals(first.visitorId, second.visitorId)
        assertNotEquals(first.sessionId, second.sessionId)
    }

    @Test
    fun identityFallsBackStepByStep() {
        val full = AppIdentity.from(app, null)
        assertEquals(AppIdentity("com.drarorix.ads.testapp", "Drarorix SDK Test", "0.1.0", "0.1.0", "mobile"), full)
        assertEquals("Override", AppIdentity.from(app, "Override").appName)

        val noLabel = object : ContextWrapper(app) {
            override fun getApplicationInfo() = object : ApplicationInfo(app.applicationInfo) {
                override fun loadLabel(pm: PackageManager): CharSequence = throw IllegalStateException()
            }
        }
        // If loading the label throws, the app name falls back to the package name.
        assertEquals(full.copy(appName = "com.drarorix.ads.testapp"), AppIdentity.from(noLabel, null))

        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = ""; versionCode = 7 }
        assertEquals("7", AppIdentity.from(app, null).appVersion)

        val noPackageManager = object : ContextWrapper(app) {
            override fun getPackageManager(): PackageManager = throw IllegalStateException()
        }
        // Without a package manager, the name falls back to the package and the version to empty.
        // The fourth field still holds 0.1.0, so it does not come from package info.
        assertEquals(AppIdentity("com.drarorix.ads.testapp", "com.drarorix.ads.testapp", "", "0.1.0", "mobile"),
            AppIdentity.from(noPackageManager, null))
    }

    @Test
    fun deviceTypeIsTvBeforeTabletBeforeMobile() {
        // The default configuration is mobile, and sw600dp makes it tablet. Television UI mode
        // then outranks the tablet width and gives ctv.
        assertEquals("mobile", DeviceType.resolve(app))
        RuntimeEnvironment.setQualifiers("sw600dp")
        assertEquals("tablet", DeviceType.resolve(app))
        val uiMode = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals("ctv", DeviceType.resolve(app))
    }
}
