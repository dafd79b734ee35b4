/*
 * Checks the display-side rules against the stub server and Robolectric views. These cover how
 * ServeClient maps /serve replies to its callback and how the beacon sender drops repeats and
 * builds ingest bodies. They also cover ViewabilityTracker's dwell and timeout under a fake clock,
 * MraidController's allowed state transitions, and the parameters UrlBuilder encodes. Tests that
 * touch the network call Harness.startApp first, so that Drarorix points at the stub and the
 * stub's request log starts empty.
 */
package com.drarorix.ads.internal

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.drarorix.ads.Drarorix
import com.drarorix.ads.DrarorixConfig
import com.drarorix.ads.mraid.MraidController
import com.drarorix.ads.testapp.Harness
import com.drarorix.ads.testapp.Harness.stub
import com.drarorix.ads.testapp.Harness.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the display jobs rest on: /serve mapping, beacons, viewability, MRAID, URLs. */
@RunWith(RobolectricTestRunner::class)
class DisplayRulesTest {

    /**
     * Flattens whichever callback fires into one string, so each case is a single equality. The
     * request id appears only as its length, since its value changes per request.
     */
    private fun serve(zone: Long): String {
        var outcome: String? = null
        ServeClient(Drarorix.http).load(zone, null, object : ServeClient.Callback {
            override fun onAd(p: ServePayload) { outcome = "ad ${p.zoneId} ${p.adItemId} ${p.kind} ${p.mkPublisherId} ${p.requestId.length}" }
            override fun onNoFill() { outcome = "no fill" }
            override fun onError(code: Int, message: String) { outcome = "error $code $message" }
        })
        waitUntil("serve outcome") { outcome != null }
        return outcome!!
    }

    @Test
    fun serveMapsNoFillAdErrorMalformedAndTransportFailure() {
        Harness.startApp()
        // Stub zones choose the outcome: 999 no fill, 101 an image ad, 500 an error carrying the
        // server's code and message, and 400 a 200 reply whose body fails to parse.
        assertEquals("no fill", serve(999))
        assertEquals("ad 101 9101 image 11 36", serve(101))
        assertEquals("error 500 zone 500 is misconfigured", serve(500))
        assertTrue(serve(400).startsWith("error 200 malformed /serve response:"))
        Drarorix.resetForTest()
        // Re-initializing against port 1 on loopback makes the connection fail, and the failure is
        // reported as code -1.
        Drarorix.initialize(RuntimeEnvironment.getApplication(), DrarorixConfig(baseUrl = "http://127.0.0.1:1"))
        assertTrue(serve(101).startsWith("error -1 "))
    }

    @Test
    fun ingestDropsRepeatsAndBuildsTheBodyFromIdentityAndExtras() {
        Harness.startApp()
        val beacons = Drarorix.beacons
        val ids = mapOf("mk_zone_id" to 7L, "mk_ad_item_id" to 8L, "request_id" to "r1")
        beacons.ingest("impression", ids)
        beacons.ingest("impression", ids)
        // The third call differs only in loadNonce and still posts, so the nonce counts toward
        // spotting repeats even though the body omits it.
        beacons.ingest("impression", ids + ("loadNonce" to "n2"))
        waitUntil("two posts") { stub.received("/ingest").size == 2 }
        // A further 200 ms confirms that no third post follows.
        Harness.idle(200)
        assertEquals(2, stub.received("/ingest").size)

        // A null extra does not override identity, so app_name still comes from AppIdentity.
        // Non-null extras are copied, and loadNonce and tracking never reach the body.
        val body = beacons.buildIngestJson("viewable", ids + mapOf("loadNonce" to "n", "app_name" to null, "extra" to 5))
        assertEquals("0", body.getString("template_id"))
        assertEquals("viewable", body.getString("event_type"))
        assertEquals("Drarorix SDK Test", body.getString("app_name"))
        assertEquals(5, body.getInt("extra"))
        assertFalse(body.has("loadNonce") || body.has("tracking"))
        assertEquals(Drarorix.ids.visitorId, body.getString("visitor_id"))
        // tracking=false drops the visitor and session ids. The round trip through toString checks
        // that the numeric id is still an int after serialization.
        val untracked = beacons.buildIngestJson("impression", ids + ("tracking" to false))
        assertFalse(untracked.has("visitor_id") || untracked.has("session_id") || untracked.has("tracking"))
        assertEquals(8, JSONObject(untracked.toString()).getInt("mk_ad_item_id"))
    }

    @Test
    fun viewabilityNeedsContiguousDwellAndTimesOut() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(100, 100)) })
        Harness.idle(50)
        var now = 0L
        val events = mutableListOf<String>()
        val listener = object : ViewabilityTracker.Listener {
            override fun onExposureChange(visiblePct: Int) { events += "exposure $visiblePct" }
            override fun onViewable(timeToViewableMs: Long) { events += "viewable $timeToViewableMs" }
            override fun onTimeout() { events += "timeout" }
        }
        val tracker = ViewabilityTracker(view, 50, 1000, timeoutMs = 5000, clock = { now }, listener = listener)
        tracker.start()
        now = 500; view.visibility = View.INVISIBLE; tracker.tick()
        // Hiding the view at 500 restarts the dwell. Visible again from 600, the view is only 900
        // ms in at 1500, and reaches 1000 ms at 1600, so onViewable reports 1600 measured from
        // start at 0.
        now = 600; view.visibility = View.VISIBLE; tracker.tick()
        now = 1500; tracker.tick()
        assertEquals(listOf("exposure 100"), events)
        now = 1600; tracker.tick()
        // The tick at 1700 adds nothing, because viewable is reported once.
        now = 1700; tracker.tick()
        assertEquals(listOf("exposure 100", "viewable 1600"), events)

        events.clear()
        now = 0
        val hidden = ViewabilityTracker(view, 50, 1000, timeoutMs = 5000, clock = { now }, listener = listener)
        view.visibility = View.GONE
        hidden.start()
        // Nothing fires at 4999 ms, and the timeout fires at 5000 ms. A later start and a tick at
        // 9000 bring no second timeout.
        now = 4999; hidden.tick()
        now = 5000; hidden.tick()
        hidden.start()
        now = 9000; hidden.tick()
        // On screen but not shown: never exposed, so the pass times out, and a finished tracker stays finished.
        assertEquals(listOf("exposure 100", "timeout"), events)
    }

    @Test
    fun mraidControllerAllowsOnlyItsTransitions() {
        val calls = mutableListOf<String>()
        val host = object : MraidController.Host {
            override fun showExpanded() { calls += "expand" }
            override fun applyResize(w: Int, h: Int) { calls += "resize $w" }
            override fun collapse() { calls += "collapse" }
            override fun hide() { calls += "hide" }
        }
        val inline = MraidController("inline", host)
        // Before onReady, every action is refused.
        assertFalse(inline.expand() || inline.close() || inline.resize(1, 1))
        inline.onReady()
        assertTrue(inline.expand())
        // While expanded, both resize and a second expand are refused, and close collapses back.
        assertFalse(inline.resize(2, 2) || inline.expand())
        assertTrue(inline.close())
        // From default, resize may repeat, but expand is refused from the resized state.
        assertTrue(inline.resize(3, 3) && inline.resize(4, 4))
        assertFalse(inline.expand())
        // The first close collapses the resize and the second hides the ad; from hidden, close is
        // refused.
        assertTrue(inline.close() && inline.close())
        assertEquals(MraidController.State.HIDDEN, inline.getState())
        assertFalse(inline.close())
        // The host sees only the accepted transitions, in order.
        assertEquals(listOf("expand", "collapse", "resize 3", "resize 4", "collapse", "hide"), calls)

        val interstitial = MraidController("interstitial", host)
        interstitial.onReady()
        // An interstitial refuses resize and stays in its default state.
        assertFalse(interstitial.resize(5, 5))
        assertEquals(MraidController.State.DEFAULT, interstitial.getState())
    }

    @Test
    fun clickAndServeUrlsCarryTheirParametersEncoded() {
        Harness.startApp()
        // The space in requestId and the & in signedToken check form encoding: a space becomes +
        // and & becomes %26.
        val payload = ServePayload(adItemId = 9, campaignId = 1, advertiserId = 2, zoneId = 3, requestId = "a b",
            kind = "image", width = 1, height = 1, signedToken = "s&t")
        val click = UrlBuilder.clickUrl(payload)
        assertTrue(click.startsWith("${stub.baseUrl}/click?ad_item_id=9&request_id=a+b&zone_id=3&app_bundle="))
        assertTrue(click.endsWith("&signed_token=s%26t"))
        // With expiresAt left unset the parameter is absent, but an empty string is still sent as
        // expires_at=.
        assertFalse(click.contains("expires_at"))
        assertTrue(UrlBuilder.clickUrl(payload.copy(expiresAt = "")).endsWith("&expires_at="))

        val serve = UrlBuilder.serveUrl(3, "https://site.example/a?b=1")
        assertTrue(serve.startsWith("${stub.baseUrl}/serve?zone_id=3&cb="))
        assertTrue(serve.contains("&visitor_id=${Drarorix.ids.visitorId}"))
        // The content URL is fully percent-encoded. An empty one is omitted, and two calls with
        // the same arguments still produce different URLs.
        assertTrue(serve.endsWith("&content_url=https%3A%2F%2Fsite.example%2Fa%3Fb%3D1"))
        assertFalse(UrlBuilder.serveUrl(3, "").contains("content_url"))
        assertTrue(UrlBuilder.serveUrl(3, null) != UrlBuilder.serveUrl(3, null))
    }
}
