/*
 * Drives the test app's VAST full-screen, outstream and in-stream buttons under Robolectric. Each
 * test checks three things: the requests the stub ad server received, the event-log lines that
 * Harness captures, and the views or activities the SDK created. Every test begins with
 * Harness.startApp, which clears the stub's request list and the captured log, so counts such as
 * tracked(event) == 1 apply to one test only. Time only moves when waitUntil or idle steps the
 * main looper in 10 ms slices, so asynchronous outcomes are polled rather than assumed after one
 * step.
 */
package com.drarorix.ads

import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView
import com.drarorix.ads.testapp.Harness
import com.drarorix.ads.testapp.InstreamDemoActivity
import com.drarorix.ads.testapp.Harness.idle
import com.drarorix.ads.testapp.Harness.logged
import com.drarorix.ads.testapp.Harness.stub
import com.drarorix.ads.testapp.Harness.waitUntil
import com.drarorix.ads.testapp.MainActivity
import com.drarorix.ads.testapp.R
import com.drarorix.ads.video.internal.VastVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6–8: VAST full screen, outstream and in-stream video, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class VideoAdsTest {

    /**
     * Every ad button in MainActivity reads its token from this one shared field, so the token is
     * written first and the button id picks which ad format is requested.
     */
    private fun press(activity: MainActivity, token: String, button: Int) {
        activity.requireViewById<EditText>(R.id.vastTokenInput).setText(token)
        activity.requireViewById<View>(button).performClick()
    }

    /**
     * Counts the stub's /track hits whose event query parameter equals event. Because startApp
     * clears the stub's requests, a count of 1 means the beacon fired exactly once in this test.
     */
    private fun tracked(event: String) = stub.received("/track").count { it.query["event"] == event }

    /**
     * Shared setup for the full-screen tests. It waits until the log reports display=true, then
     * builds the VastVideoActivity from the intent MainActivity started, and returns both
     * activities so tests can inspect the ad.
     */
    private fun displayVast(): Pair<MainActivity, VastVideoActivity> {
        val activity = Harness.launch(Harness.startApp())
        press(activity, "demo", R.id.btnVastFullscreen)
        waitUntil("displayed") { logged("vast: display=true") }
        return activity to Harness.startedActivity(activity, VastVideoActivity::class.java)
    }

    @Test
    fun vastFullScreenPlaysToCompleteWithEveryBeacon() {
        val (_, ad) = displayVast()
        // single() fails if the VAST tag was fetched more than once, and the request must carry
        // version 4.3 and the app's package as app_bundle.
        val vast = stub.received("/vast/demo").single()
        assertEquals("4.3", vast.query["v"])
        assertEquals("com.drarorix.ads.testapp", vast.query["app_bundle"])
        // Nothing taps or skips in this test, so the close comes from playback running to its end,
        // after which the ad activity must be finishing.
        waitUntil("close") { logged("vast: onClose") }
        assertTrue(ad.isFinishing)
        // Each beacon is polled on its own because /track posts arrive asynchronously after the
        // callbacks. Each count must settle at exactly one, so a repeated quartile beacon fails
        // the test.
        for (event in listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "viewable")) {
            waitUntil(event) { tracked(event) == 1 }
        }
        // Drops each log line's prefix up to "] " and keeps only listener callbacks. The equality
        // below therefore checks the order of the callbacks and also that no onSkip or onAdClicked
        // slipped in.
        val heard = Harness.logLines().map { it.substringAfter("] ") }.filter { it.startsWith("vast: on") }
        assertEquals(
            listOf("onReady", "onStart", "onFirstQuartile", "onMidpoint", "onThirdQuartile", "onComplete", "onClose")
                .map { "vast: $it" },
            heard,
        )
        // Only the first /track request is inspected for the visitor_id parameter.
        assertTrue(stub.received("/track").first().query.containsKey("visitor_id"))
    }

    @Test
    fun vastTapClicksOnceAndSkipEndsTheAd() {
        val (_, ad) = displayVast()
        // The ad layout is read by position: child 0 of the content view is the ad root, and its
        // child 1 is the skip control.
        val root = ad.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val skip = root.getChildAt(1)
        waitUntil("playing") { logged("vast: onStart") }
        // Once playback has started, the skip control must still be hidden, because skipping is
        // offered only after a delay.
        assertEquals(View.GONE, skip.visibility)

        // Two taps must count as one click: one landing-page start, one click beacon and one
        // onAdClicked line.
        root.performClick()
        root.performClick()
        assertEquals("https://advertiser.example/video", shadowOf(ad).nextStartedActivity.dataString)
        waitUntil("click tracking") { tracked("click") == 1 }
        assertEquals(1, Harness.logLines().count { it.endsWith("vast: onAdClicked") })

        waitUntil("skippable") { skip.visibility == View.VISIBLE }
        skip.performClick()
        // Skipping finishes the ad activity at once and logs onSkip, and it must never be reported
        // as a completion.
        assertTrue(ad.isFinishing)
        assertTrue(logged("vast: onSkip"))
        waitUntil("skip beacon") { tracked("skip") == 1 }
        assertFalse(logged("vast: onComplete"))
        // Idles three more seconds so that a late duplicate click beacon would have time to arrive
        // before the final count.
        idle(3000)
        assertEquals(1, tracked("click"))
    }

    @Test
    fun vastUnknownTokenHasNoAdAndDisplayNeedsAReadyAdAndTheSdk() {
        val activity = Harness.launch(Harness.startApp())
        // The stub has no ad for this token, which the app reports as onNoAd.
        press(activity, "nope", R.id.btnVastFullscreen)
        waitUntil("no ad") { logged("vast: onNoAd") }

        var errors = 0
        val unit = DrarorixVastVideo(activity, "demo")
        unit.setListener(object : DrarorixVastVideo.VastListener {
            override fun onError(code: Int, message: String) { errors++ }
        })
        // A unit that was never preloaded refuses to display and returns false.
        assertFalse(unit.display(activity))
        unit.preload()
        waitUntil("ready") { unit.isReady() }
        // The SDK is reset only after the ad is ready, so this second refusal comes from the
        // missing SDK and not from a missing ad.
        Drarorix.resetForTest()
        assertFalse(unit.display(activity))
        // Across the two refused display calls exactly one onError arrives. The ad stays ready and
        // no activity is started.
        assertEquals(1, errors)
        assertTrue(unit.isReady())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun outstreamPlaysMutedOnlyInViewTogglesSoundAndHidesAfterComplete() {
        val activity = Harness.launch(Harness.startApp())
        press(activity, "demo", R.id.btnOutstream)
        waitUntil("ready") { logged("outstream: onReady") }
        val container = activity.requireViewById<ViewGroup>(R.id.outstreamContainer)
        val view = container.getChildAt(0) as DrarorixVideoAdView
        // The container sits two levels below a ScrollView, and scrolling that page moves the ad
        // into and out of view.
        val page = container.parent.parent as android.widget.ScrollView
        // Each event-log line scrolls the page to the log; the user scrolls once it has settled.
        idle(100)
        // Scrolling to the top takes the ad out of view. Playback must pause, and the log must not
        // grow over the next 1.5 s, so nothing keeps emitting events while the ad is hidden.
        page.scrollTo(0, 0)
        waitUntil("paused out of view") { !view.isPlayingForTest() }
        val heard = Harness.logLines().size
        idle(1500)
        assertEquals(heard, Harness.logLines().size)

        // Puts the container's top a quarter of the page height below the top of the viewport; for
        // example, top 2000 and page height 800 give scrollY 1800.
        page.scrollTo(0, container.top - page.height / 4)
        waitUntil("playing in view") { view.isPlayingForTest() && logged("outstream: onStart") }
        // Outstream starts muted. Tapping the sound icon twice unmutes and then mutes again, and
        // each toggle sends its own beacon.
        assertTrue(view.isMutedForTest())
        val soundIcon = view.soundIconForTest()!!
        soundIcon.performClick()
        waitUntil("unmute") { tracked("unmute") == 1 }
        soundIcon.performClick()
        waitUntil("mute") { tracked("mute") == 1 }
        waitUntil("complete") { logged("outstream: onComplete") }
        // On completion the view hides itself with GONE.
        assertEquals(View.GONE, view.visibility)
        for (event in listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "viewable")) {
            waitUntil(event) { tracked(event) == 1 }
        }

        // Loaded again, the view shows and plays; a listener that destroys it from a quartile
        // callback (inside a tick) leaves no tick running.
        var ready = false
        // Replaces the listener before reloading, so that destroy() runs from inside the progress
        // tick that reports the first quartile.
        view.setListener(object : DrarorixVastVideo.VastListener {
            override fun onReady() { ready = true }
            override fun onFirstQuartile() = view.destroy()
        })
        view.load()
        waitUntil("ready again") { ready }
        // Reloading makes the previously hidden view visible again.
        assertEquals(View.VISIBLE, view.visibility)
        idle(100)
        page.scrollTo(0, container.top - page.height / 4)
        // The count reaches 2 because it includes the first playback's firstQuartile beacon.
        waitUntil("played again") { tracked("firstQuartile") == 2 }
        // Reads the private handler and tick runnable by reflection; after destroy, no tick may
        // still be posted.
        fun field(name: String) = DrarorixVideoAdView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)
        assertFalse((field("mainHandler") as Handler).hasCallbacks(field("tickRunnable") as Runnable))
    }

    @Test
    fun instreamPublishesTheVmapPlaysAdsAndFinishesWithTheContent() {
        val activity = Harness.launch(Harness.startApp())
        press(activity, "demo", R.id.btnInstream)
        // MainActivity's button starts InstreamDemoActivity, which is built here from that intent.
        val instream = Harness.startedActivity(activity, InstreamDemoActivity::class.java)
        // The VMAP's start and end breaks; the VMAP parser leaves out the percent offset.
        waitUntil("published") { logged("instream: adPlaybackState published groups=2 available=2 error=0") }
        // Skips the pre-roll once its countdown ends and leaves the post-roll to play.
        skipWhenSkippable(instream.playerViewForTest()!!)
        waitUntil("content ended") { logged("instream: content ended") }
        // The demo activity finishes itself when the content ends.
        assertTrue(instream.isFinishing)
        // Pre-roll skipped before its third quartile, post-roll played through.
        assertEquals(2, tracked("impression"))
        assertEquals(1, tracked("thirdQuartile"))
        assertEquals(1, tracked("complete"))
    }

    @Test
    fun instreamLoaderReusedForASecondAdTagTracksAndSkipsItsPreRoll() {
        val activity = Harness.launch(Harness.startApp())
        press(activity, "demo", R.id.btnInstream)
        val playerView = Harness.startedActivity(activity, InstreamDemoActivity::class.java).playerViewForTest()!!
        skipWhenSkippable(playerView)
        // The same loader, started again for a second ad tag, tracks that tag's pre-roll anew and skips it.
        val player = playerView.player!!
        // A second ad tag that asks for the start break only. Setting a new media item on the same
        // player makes the existing ads loader handle it.
        val adTag = Uri.parse("${stub.baseUrl}/vmap/demo?breaks=start")
        // The content URI is read from the drarorix.contentUrl system property.
        player.setMediaItem(MediaItem.Builder().setUri(System.getProperty("drarorix.contentUrl"))
            .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(adTag).build()).build())
        skipWhenSkippable(playerView)
        waitUntil("back to content") { !player.isPlayingAd }
        // Two impressions, one for each tag's pre-roll, show that the reused loader tracks the new
        // tag instead of treating it as a repeat.
        waitUntil("second impression") { tracked("impression") == 2 }
        idle(500)
        // Both pre-rolls were skipped early, so no thirdQuartile may appear even after a further
        // half second.
        assertEquals(0, tracked("thirdQuartile"))
    }

    /** Waits for the ad overlay's skip countdown to end, then taps it. */
    private fun skipWhenSkippable(playerView: PlayerView) {
        val adViews = playerView.adViewGroup
        var label: TextView? = null
        // Rescans the overlay's children on every poll because the label may be added after the ad
        // starts. It takes the first TextView and waits for the "Pular em" countdown text.
        waitUntil("countdown") {
            label = (0 until adViews.childCount).map { adViews.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()
            label?.text?.contains("Pular em") == true
        }
        // The skippable state is recognised by text ending in "Pular", and only then is the label
        // tapped.
        waitUntil("skippable") { label!!.text.endsWith("Pular") }
        label!!.performClick()
    }
}
