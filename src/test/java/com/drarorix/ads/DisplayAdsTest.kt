/*
 * Drives MainActivity's banner and interstitial buttons and checks the rendered WebView, the
 * beacons posted to /ingest, the started click intents and the EventLog lines. The zone id selects
 * the stub's answer: 101 is an image creative with ad item 9101, 102 an MRAID HTML creative, 999
 * no fill and 500 a server error. Robolectric's WebView runs no page, so the tests call the
 * WebViewClient callbacks and the MraidBridge methods themselves, in the order a page would, and
 * advance time with idle.
 */
package com.drarorix.ads

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import com.drarorix.ads.internal.InterstitialActivity
import com.drarorix.ads.mraid.ExpandDialog
import com.drarorix.ads.mraid.MraidBridge
import com.drarorix.ads.testapp.Harness
import com.drarorix.ads.testapp.Harness.idle
import com.drarorix.ads.testapp.Harness.logged
import com.drarorix.ads.testapp.Harness.stub
import com.drarorix.ads.testapp.Harness.waitUntil
import com.drarorix.ads.testapp.MainActivity
import com.drarorix.ads.testapp.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 3–5: banner, MRAID and interstitial, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DisplayAdsTest {

    /**
     * Each /ingest body is one JSON beacon; this keeps those whose event_type matches.
     */
    private fun ingested(type: String) =
        stub.received("/ingest").map { JSONObject(it.body) }.filter { it.getString("event_type") == type }

    private fun press(activity: MainActivity, zone: String, button: Int) {
        // The zone text is set before the click, because the button handler reads the field
        // itself.
        activity.requireViewById<EditText>(R.id.zoneIdInput).setText(zone)
        activity.requireViewById<View>(button).performClick()
    }

    private fun loadBanner(zone: String): Pair<MainActivity, DrarorixBannerView> {
        val activity = Harness.launch(Harness.startApp())
        press(activity, zone, R.id.btnLoadBanner)
        // The prefix matches any banner outcome, such as onAdLoaded, onNoFill or onError.
        waitUntil("banner outcome") { logged("banner: on") }
        val container = activity.requireViewById<FrameLayout>(R.id.bannerContainer)
        // fill() cleared the container, so child 0 is the banner that was just loaded.
        return activity to container.getChildAt(0) as DrarorixBannerView
    }

    /** Zone id typed, Interstitial pressed: the started InterstitialActivity and its creative. */
    private fun showInterstitial(zone: String): Triple<MainActivity, InterstitialActivity, WebView> {
        val activity = Harness.launch(Harness.startApp())
        press(activity, zone, R.id.btnInterstitial)
        waitUntil("interstitial shown") { logged("interstitial: show=true") }
        val ad = Harness.startedActivity(activity, InterstitialActivity::class.java)
        // The content view's first child is the activity's root; in it, the WebView was added
        // first and the close button second.
        val root = ad.requireViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        return Triple(activity, ad, root.getChildAt(0) as WebView)
    }

    /** The web engine's part, which Robolectric's WebView leaves out: the page starts, then finishes. */
    private fun pageLoads(webView: WebView) {
        val client = shadowOf(webView).webViewClient
        // The start lets the bridge inject its script; the finish lets the creative count as
        // loaded, which sends the impression.
        client.onPageStarted(webView, null, null)
        client.onPageFinished(webView, null)
    }

    /**
     * The DOWN/UP pair at one instant; ACTION_UP is what the image creatives treat as a click.
     */
    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun bannerRendersBeaconsBecomesViewableAndOpensTheClick() {
        val (activity, banner) = loadBanner("101")
        val webView = banner.getChildAt(0) as WebView
        // The image creative is rendered as HTML that refers to the stub's media URL.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("${stub.baseUrl}/media/banner.png"))

        pageLoads(webView)
        waitUntil("impression") { ingested("impression").isNotEmpty() }
        val impression = ingested("impression").single()
        assertEquals(9101, impression.getInt("mk_ad_item_id"))
        assertEquals(101, impression.getInt("mk_zone_id"))
        assertEquals("101", stub.received("/serve").single().query["zone_id"])
        // The load sent exactly one request beacon.
        assertEquals(1, ingested("request").size)
        assertTrue(logged("banner: onImpression"))

        // The user scrolls the banner into view once the event log has settled.
        idle(100)
        // The envGroup's grandparent is the page's ScrollView.
        val page = activity.requireViewById<View>(R.id.envGroup).parent.parent as ScrollView
        val container = activity.requireViewById<View>(R.id.bannerContainer)
        // Scrolls so that the container's top sits at the middle of the viewport.
        page.scrollTo(0, container.top - page.height / 2)
        // After 900 ms in view there is no viewable beacon yet, and when it comes its
        // time_to_viewable_ms is at least 1000.
        idle(900)
        assertTrue(ingested("viewable").isEmpty())
        waitUntil("viewable") { ingested("viewable").isNotEmpty() }
        assertTrue(ingested("viewable").single().getLong("time_to_viewable_ms") >= 1000)

        // The click URL carries ad item 9101 and the same request_id as the impression.
        tap(webView)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("${stub.baseUrl}/click?ad_item_id=9101&request_id=${impression.getString("request_id")}"))
        assertTrue(logged("banner: onAdClicked"))
    }

    @Test
    fun bannerWithoutFillHidesAndAServerErrorReachesOnError() {
        val (_, banner) = loadBanner("999")
        // No fill hides the banner view.
        assertEquals(View.GONE, banner.visibility)
        assertTrue(logged("banner: onNoFill"))

        val (_, failed) = loadBanner("500")
        // The server's status and message reach onError, and the banner is left with no children.
        assertTrue(logged("banner: onError 500 zone 500 is misconfigured"))
        assertEquals(0, failed.childCount)
    }

    @Test
    fun mraidCreativeExpandsResizesClosesAndOpens() {
        val (activity, banner) = loadBanner("102")
        val webView = banner.getChildAt(0) as WebView
        val shadow = shadowOf(webView)
        // The HTML creative is loaded with the stub's base URL as its base.
        assertEquals(stub.baseUrl, shadow.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(shadow.lastLoadDataWithBaseURL.data.contains("mraid.expand()"))

        shadow.webViewClient.onPageStarted(webView, null, null)
        // On page start, the injected mraid object reports the placement type inline.
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.mraid"))
        assertTrue(shadow.lastEvaluatedJavascript.contains("getPlacementType: function () { return 'inline'; }"))
        // Finished: sizes and ready go to the page, then the viewability tracker's exposure.
        shadow.webViewClient.onPageFinished(webView, null)
        // Exposure is the last script run, after the sizes and ready.
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("mraid._exposure("))

        // The creative's script calls the bridge as window.DrarorixMraidNative; expand needs the
        // ready state, which the page load gave.
        val mraid = shadow.getJavascriptInterface(MraidBridge.JS_INTERFACE_NAME) as MraidBridge
        mraid.expand()
        // expand moves the WebView into the dialog's window and sets the state to expanded.
        val dialog = ShadowDialog.getLatestDialog() as ExpandDialog
        assertTrue(dialog.isShowing)
        assertSame(dialog.window!!.decorView, webView.rootView)
        assertEquals("mraid._setState('expanded');", shadow.lastEvaluatedJavascript)

        // Close from expanded puts the WebView back into the banner and returns to default.
        mraid.close()
        assertFalse(dialog.isShowing)
        assertSame(banner, webView.parent)
        assertEquals("mraid._setState('default');", shadow.lastEvaluatedJavascript)

        mraid.resize(320, 150)
        val density = activity.resources.displayMetrics.density
        // The height is in px: resize(320, 150) at density 1.5 gives 225.
        assertEquals((150 * density).toInt(), webView.layoutParams.height)
        mraid.expand()
        // From the resized state, expand is refused with an error.
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("mraid._fireError("))

        // After two closes the state is hidden and the banner is GONE.
        mraid.close()
        mraid.close()
        assertEquals("mraid._setState('hidden');", shadow.lastEvaluatedJavascript)
        assertEquals(View.GONE, banner.visibility)

        // open starts a VIEW intent and counts as an ad click.
        mraid.open("https://advertiser.example/rich")
        assertEquals("https://advertiser.example/rich", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(logged("banner: onAdClicked"))
    }

    @Test
    fun interstitialShowsBeaconsClosesAfterTheDelayAndIsConsumed() {
        val (activity, ad, webView) = showInterstitial("101")
        // Zone 101 shows the same image creative, now full screen.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("/media/banner.png"))

        pageLoads(webView)
        waitUntil("impression") { ingested("impression").isNotEmpty() }
        assertEquals(9101, ingested("impression").single().getInt("mk_ad_item_id"))

        val close = (webView.parent as FrameLayout).getChildAt(1)
        // At 4900 ms the close button is still hidden and Back does nothing; by 5100 ms it is
        // visible.
        idle(4900)
        assertEquals(View.GONE, close.visibility)
        @Suppress("DEPRECATION") ad.onBackPressed()
        assertFalse(ad.isFinishing)
        idle(200)
        assertEquals(View.VISIBLE, close.visibility)

        tap(webView)
        // The click intent is started from the interstitial activity, not from MainActivity.
        assertTrue(shadowOf(ad).nextStartedActivity.dataString!!.startsWith("${stub.baseUrl}/click?ad_item_id=9101"))
        assertTrue(logged("interstitial: onAdClicked"))

        // Tapping the close button finishes the activity and reports onClosed.
        close.performClick()
        assertTrue(ad.isFinishing)
        assertTrue(logged("interstitial: onClosed"))

        // Nothing preloaded: show() starts nothing.
        val unit = DrarorixInterstitial(activity, 101)
        // A unit that was never preloaded returns false from show() and starts no activity.
        assertFalse(unit.show(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun htmlInterstitialRefusesResizeAndClosesFromTheCreative() {
        val (_, ad, webView) = showInterstitial("102")
        val shadow = shadowOf(webView)
        assertEquals(stub.baseUrl, shadow.lastLoadDataWithBaseURL.baseUrl)
        shadow.webViewClient.onPageStarted(webView, null, null)
        // In the interstitial, the injected script reports the interstitial placement.
        assertTrue(shadow.lastEvaluatedJavascript.contains("return 'interstitial';"))
        shadow.webViewClient.onPageFinished(webView, null)

        val mraid = shadow.getJavascriptInterface(MraidBridge.JS_INTERFACE_NAME) as MraidBridge
        // The interstitial refuses resize, so the creative gets an error.
        mraid.resize(320, 50)
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("mraid._fireError("))
        // Expand leaves the activity running, since the ad is already full screen.
        mraid.expand()
        assertFalse(ad.isFinishing)
        // A close from the creative closes the ad.
        mraid.close()
        assertTrue(ad.isFinishing)
        assertTrue(logged("interstitial: onClosed"))
    }
}
