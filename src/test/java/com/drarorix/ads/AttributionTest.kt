/*
 * Starts the test app through Harness, and each test checks what the SDK sends to the stub server
 * or writes to default SharedPreferences. It covers a deep link's mk_cid reaching a conversion,
 * silence before initialize, a Play Store install referrer read at initialize, the VAST URL and
 * the thread that receives HTTP diagnostics, consent keys on serve, and location fields on ingest
 * beacons. Because requests leave on a background thread, each test polls with waitUntil before
 * reading stub.received(path).
 */
package com.drarorix.ads

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import com.drarorix.ads.testapp.EventLog
import com.drarorix.ads.testapp.Harness
import com.drarorix.ads.testapp.Harness.logged
import com.drarorix.ads.testapp.Harness.stub
import com.drarorix.ads.testapp.Harness.waitUntil
import com.drarorix.ads.testapp.R
import com.drarorix.ads.testapp.TestApplication
import com.drarorix.stub.PlayStoreReferrerStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 9–14: attribution, conversion and the SDK's own calls, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AttributionTest {

    /**
     * A getter, so each use reads the current application instead of one captured when the class
     * was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are the prefs where the SDK's mk_ keys and the consent keys are read and asserted.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun deepLinkThenConversionCarriesTheCidValueOrderAndIdentity() {
        val activity = Harness.launch(Harness.startApp())
        activity.requireViewById<View>(R.id.btnDeepLink).performClick()
        // MainActivity logs the handleDeepLink result as captured=...
        assertTrue(logged("captured=true"))
        assertEquals("deeplink", prefs().getString("mk_conversion_source", null))
        val plain = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("app://open?x=1"))
        // A VIEW intent without mk_cid is not captured.
        assertFalse(Drarorix.handleDeepLink(plain))

        activity.requireViewById<View>(R.id.btnConversion).performClick()
        waitUntil("conversion") { stub.received("/pixel/conversion").isNotEmpty() }
        // single() also checks that the press produced exactly one conversion.
        val query = stub.received("/pixel/conversion").single().query
        assertEquals("testapp_purchase", query["goal"])
        assertEquals("testapp-deeplink", query["mk_cid"])
        // CONVERSION_VALUE_CENTS 2999 arrives as the decimal 29.99.
        assertEquals("29.99", query["value"])
        assertTrue(query["order_id"]!!.startsWith("order-"))
        // cb and visitor_id differ from run to run, so only their presence is checked.
        assertTrue(query.containsKey("cb") && query.containsKey("visitor_id"))
        assertEquals("com.drarorix.ads.testapp", query["app_bundle"])
    }

    @Test
    fun beforeInitializeNothingIsSentAndVastUrlIsEmpty() {
        Harness.startApp()
        // The reset comes after startApp, so the app exists but the SDK is back to uninitialized.
        Drarorix.resetForTest()
        assertFalse(Drarorix.isInitialized)
        assertEquals("", Drarorix.buildVastUrl("demo"))
        Drarorix.trackConversion("goal", 100, "o")
        // Gives any stray send 300 ms to arrive before the assertion that none did.
        Harness.idle(300)
        assertTrue(stub.received("/pixel/conversion").isEmpty())
    }

    @Test
    fun installReferrerFromThePlayStoreIsStoredAtInitializeAndCarriedByAConversion() {
        fun freshInstallStart(): TestApplication {
            // Clearing the prefs makes each start behave like a fresh install, and initialize must
            // mark the referrer as read.
            prefs().edit().clear().commit()
            val started = Harness.startApp()
            assertTrue(Drarorix.isInitialized)
            assertTrue(prefs().getBoolean("mk_referrer_read_done", false))
            return started
        }
        // The first start has no referrer installed, so no cid is stored.
        freshInstallStart()
        Harness.idle(100)
        assertNull(prefs().getString("mk_conversion_cid", null))

        // Of this referrer, the test checks only the mk_cid value; the utm_source part is not
        // asserted.
        PlayStoreReferrerStub.install(app, "utm_source=store&mk_cid=spring-sale")
        val started = freshInstallStart()
        // The referrer is stored after initialize returns, so the test polls for it.
        waitUntil("referrer") { prefs().getString("mk_conversion_cid", null) != null }
        assertEquals("spring-sale", prefs().getString("mk_conversion_cid", null))
        assertEquals("install_referrer", prefs().getString("mk_conversion_source", null))

        // The stored cid, not a deep link, is what this conversion carries.
        Harness.launch(started).requireViewById<View>(R.id.btnConversion).performClick()
        waitUntil("conversion") { stub.received("/pixel/conversion").isNotEmpty() }
        assertEquals("spring-sale", stub.received("/pixel/conversion").single().query["mk_cid"])
    }

    @Test
    fun sdkCallsBuildTheVastUrlAndDeliverDiagnosticsOnTheMainThread() {
        Harness.startApp()
        // The space in "a b" is form-encoded as +, and app_bundle is the first query parameter
        // after the token path.
        assertTrue(Drarorix.buildVastUrl("a b").startsWith("${stub.baseUrl}/vast/a+b?app_bundle=com.drarorix.ads.testapp&"))
        var thread: Thread? = null
        // Records the thread on which EventLog receives the Http diagnostic for the failed GET.
        EventLog.addListener { if (it.contains("Http GET http://127.0.0.1:1/")) thread = Thread.currentThread() }
        // Port 1 on loopback is unreachable, so the fire-and-forget GET fails and its message goes
        // to the debug log; the test expects it on the main thread even though the request ran on
        // the Http executor.
        Drarorix.internalHttp()!!.get("http://127.0.0.1:1/unreachable")
        waitUntil("diagnostic") { thread != null }
        assertEquals(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun consentKeysAddGdprToServe() {
        val activity = Harness.launch(Harness.startApp())
        fun serveQuery(): Map<String, String> {
            // Clearing first lets single() see only this load's serve request.
            stub.requests.clear()
            activity.requireViewById<EditText>(R.id.zoneIdInput).setText("101")
            activity.requireViewById<View>(R.id.btnLoadBanner).performClick()
            waitUntil("serve") { stub.received("/serve").isNotEmpty() }
            return stub.received("/serve").single().query
        }
        // Without consent keys, serve carries no gdpr parameter at all.
        assertFalse(serveQuery().keys.any { it.startsWith("gdpr") })
        // commit() writes synchronously, so the next serve already sees the keys.
        prefs().edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPX tc").commit()
        val query = serveQuery()
        assertEquals("1", query["gdpr"])
        assertEquals("CPX tc", query["gdpr_consent"])
    }

    @Test
    fun locationGoesOnBeaconsOnlyWithTheSettingAndAPermission() {
        Harness.startApp()
        val fix = Location(LocationManager.PASSIVE_PROVIDER).apply { latitude = 38.72; longitude = -9.14; accuracy = 12.9f }
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Sets the location that a read of the passive provider's last known fix would return.
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix)
        fun beacon(collect: Boolean, zone: Long): JSONObject {
            // Each call reinitializes with its own collectLocation setting.
            Drarorix.resetForTest()
            Drarorix.initialize(app, DrarorixConfig(collectLocation = collect, baseUrl = stub.baseUrl))
            // A distinct zone per call picks this beacon out from those sent by earlier calls.
            Drarorix.beacons.ingest("request", mapOf("mk_zone_id" to zone))
            waitUntil("ingest") { stub.received("/ingest").any { JSONObject(it.body).optLong("mk_zone_id") == zone } }
            return stub.received("/ingest").map { JSONObject(it.body) }.first { it.optLong("mk_zone_id") == zone }
        }
        // Zone 1: collection is on but no permission has been granted, so there are no gps fields.
        assertFalse(beacon(collect = true, zone = 1).has("gps_lat"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Zone 2: the permission is granted but collection is off, so there are still no gps
        // fields.
        assertFalse(beacon(collect = false, zone = 2).has("gps_lat"))
        val located = beacon(collect = true, zone = 3)
        assertEquals(38.72, located.getDouble("gps_lat"), 1e-9)
        assertEquals(-9.14, located.getDouble("gps_lon"), 1e-9)
        // Accuracy 12.9f arrives as the integer 12.
        assertEquals(12, located.getInt("gps_accuracy"))
    }
}
