package com.drarorix.ads.video

import androidx.media3.common.AdPlaybackState
import androidx.media3.common.C
import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.internal.HttpResult
import com.drarorix.ads.testapp.Harness
import com.drarorix.ads.testapp.Harness.stub
import com.drarorix.ads.video.internal.AdBreakScheduler
import com.drarorix.ads.video.internal.AdPlayerController
import com.drarorix.ads.video.internal.AdTagResolver
import com.drarorix.ads.video.vast.AudibilityMeter
import com.drarorix.ads.video.vast.QuartileTracker
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastParser
import com.drarorix.ads.video.vast.VastTracker
import com.drarorix.ads.video.vmap.AdBreak
import com.drarorix.ads.video.vmap.VmapParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the video jobs rest on: parsing, scheduling, quartiles, dwell and tracking. */
@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {

    /** An HTTP client answering from a map and recording its fire-and-forget GETs. */
    private class MapHttp(val answers: Map<String, HttpResult> = emptyMap()) : DrarorixInternalHttp {
        /**
         * URLs are recorded in firing order, so the tests can compare exact sequences.
         */
        val sent = mutableListOf<String>()
        override fun get(url: String) { sent += url }
        /**
         * Any URL missing from the map throws IOException, which is how the resolver's
         * unreachable-host case is produced.
         */
        override fun getBlocking(url: String) = answers[url] ?: throw java.io.IOException("unreachable")
    }

    /**
     * The extra text goes inside InLine but outside Creatives, so the tests can check that
     * elements in the wrong scope are ignored.
     */
    private fun vast(linear: String, extra: String = "") =
        "<VAST version=\"4.3\"><Ad><InLine>$extra<Creatives><Creative>$linear</Creative></Creatives></InLine></Ad></VAST>"

    /**
     * The first MediaFile is blank, so the parser must skip it and take a.mp4.
     */
    private val media = "<MediaFiles><MediaFile> </MediaFile><MediaFile>http://m/a.mp4</MediaFile><MediaFile>http://m/b.mp4</MediaFile></MediaFiles>"

    /**
     * A fixed 8_000 ms ad with one click, one impression, one skip and one viewable URL, which the
     * controller test later finds in http.sent.
     */
    private fun ad(skipOffsetMs: Long? = null) = VastAd("http://m/a.mp4", 8000, skipOffsetMs, null,
        listOf("http://t/click"), listOf("http://t/imp"), mapOf("skip" to listOf("http://t/skip"), "viewable" to listOf("http://t/v")))

    @Test
    fun vastParserReadsDurationsSkipOffsetsAndOnlyScopedElements() {
        val ad = VastParser.parse(vast(
            "<Linear skipoffset=\"00:00:05.250\"><Duration> 01:02:03.5 </Duration>$media" +
                "<TrackingEvents><Tracking event=\"start\">http://t/s</Tracking><Tracking>http://t/none</Tracking></TrackingEvents>" +
                "<VideoClicks><ClickThrough>http://c</ClickThrough><ClickTracking><![CDATA[http://t/ct]]></ClickTracking></VideoClicks></Linear>",
            "<Impression>http://t/imp</Impression><Tracking event=\"start\">http://t/outside</Tracking><ClickThrough>http://wrong</ClickThrough>",
        ))!!
        // The duration text is trimmed and may carry a fraction. 1 h is 3_600_000 ms, 2 min is
        // 120_000 ms and 3.5 s is 3_500 ms, giving 3_723_500 ms.
        assertEquals(3_723_500L, ad.durationMs)
        assertEquals(5_250L, ad.skipOffsetMs)
        assertEquals("http://m/a.mp4", ad.mediaUrl)
        // The Tracking with no event attribute and the one placed in InLine outside Linear are
        // both dropped.
        assertEquals(mapOf("start" to listOf("http://t/s")), ad.trackingByEvent)
        assertEquals("http://c", ad.clickThroughUrl)
        assertEquals(listOf("http://t/ct"), ad.clickTrackingUrls)
        assertEquals(listOf("http://t/imp"), ad.impressionUrls)

        // Percent, bare-number and unreadable skip offsets each give a null skip offset, but the
        // ad itself still parses.
        for (form in listOf("10%", "5", "x")) {
            assertNull(VastParser.parse(vast("<Linear skipoffset=\"$form\"><Duration>00:00:08</Duration>$media</Linear>"))!!.skipOffsetMs)
        }
        // In order, these return null for no media files, a two-field duration, a Duration outside
        // Linear, and a VAST with no Ad.
        assertNull(VastParser.parse(vast("<Linear><Duration>00:00:08</Duration></Linear>")))
        assertNull(VastParser.parse(vast("<Linear><Duration>00:08</Duration>$media</Linear>")))
        assertNull(VastParser.parse(vast("<Linear>$media</Linear>", "<Duration>00:00:08</Duration>")))
        assertNull(VastParser.parse("<VAST version=\"4.3\"/>"))
    }

    @Test
    fun vmapParserReadsOffsetFormsAndOnlyAdSourceTags() {
        val breaks = VmapParser.parse("""<vmap:VMAP xmlns:vmap="v">
            <vmap:AdBreak timeOffset="end"><vmap:AdSource><vmap:AdTagURI>http://end</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>
            <vmap:AdBreak timeOffset="00:01:02.5"><vmap:AdSource><vmap:AdTagURI><![CDATA[http://mid]]></vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>
            <vmap:AdBreak timeOffset="50%"><vmap:AdSource><vmap:AdTagURI>http://pct</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>
            <vmap:AdBreak timeOffset="START"><vmap:AdTagURI>http://loose</vmap:AdTagURI><vmap:AdSource><vmap:AdTagURI>http://pre</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>
            </vmap:VMAP>""")
        // "end" becomes Long.MIN_VALUE and 00:01:02.5 becomes 62_500_000 microseconds. The 50%
        // break is dropped. "START" is read case-insensitively as 0. The AdTagURI outside AdSource
        // is ignored. Document order is kept here, with no sorting.
        assertEquals(listOf(AdBreak(Long.MIN_VALUE, "http://end"), AdBreak(62_500_000, "http://mid"), AdBreak(0, "http://pre")), breaks)
        // Malformed XML yields an empty list instead of throwing.
        assertEquals(emptyList<AdBreak>(), VmapParser.parse("<VMAP"))
    }

    @Test
    fun adTagResolverOrdersGroupsAndKeepsFailedFetchesAsErrorSlots() {
        val vastBody = vast("<Linear><Duration>00:00:04</Duration>$media</Linear>")
        // The VMAP has a declaration and a comment before its root, and lists its breaks as post,
        // pre, mid to exercise sorting.
        val vmap = "<?xml version=\"1.0\"?><!-- pod --><vmap:VMAP xmlns:vmap=\"v\">" +
            listOf("end" to "http://v/post", "start" to "http://v/pre", "00:00:10" to "http://v/mid").joinToString("") { (o, u) ->
                "<vmap:AdBreak timeOffset=\"$o\"><vmap:AdSource><vmap:AdTagURI>$u</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
            } + "</vmap:VMAP>"
        val http = MapHttp(mapOf(
            "http://tag/vmap" to HttpResult(200, vmap),
            "http://v/pre" to HttpResult(200, vastBody),
            "http://v/post" to HttpResult(200, vastBody),
            "http://v/mid" to HttpResult(500, ""),
            "http://tag/vast" to HttpResult(200, vastBody),
            "http://tag/gone" to HttpResult(404, vastBody),
        ))
        val resolver = AdTagResolver { http }
        val pod = resolver.resolve("ads", "http://tag/vmap")
        val state = pod.playbackState
        // The groups come out sorted: pre at 0, mid at 10 s (10_000_000 µs), and post, whose
        // Long.MIN_VALUE offset maps to C.TIME_END_OF_SOURCE.
        assertEquals(listOf(0L, 10_000_000L, C.TIME_END_OF_SOURCE), (0 until state.adGroupCount).map { state.getAdGroup(it).timeUs })
        // The mid tag answers 500. It gets no ad but keeps its group, marked as an error slot.
        assertEquals(listOf(true, false, true), (0..2).map { pod.adsByGroup[it] != null })
        assertEquals(AdPlaybackState.AD_STATE_ERROR, state.getAdGroup(1).states[0])
        assertEquals("instream: adPlaybackState published groups=3 available=2 error=1", AdBreakScheduler.summarizeForLog(state))

        // A plain VAST answer, rather than a VMAP, becomes a single preroll group at time 0.
        val single = resolver.resolve("ads", "http://tag/vast")
        assertEquals(1, single.playbackState.adGroupCount)
        assertEquals(0L, single.playbackState.getAdGroup(0).timeUs)
        assertEquals("http://m/a.mp4", single.adsByGroup[0]!!.mediaUrl)
        // The following cases all yield an empty schedule rather than an exception: a 404 (even
        // with a VAST body), an unmapped URL (IOException), and a resolver whose client factory
        // gives null.
        assertEquals(0, resolver.resolve("ads", "http://tag/gone").playbackState.adGroupCount)
        assertEquals(0, resolver.resolve("ads", "http://tag/unreachable").playbackState.adGroupCount)
        assertEquals(0, AdTagResolver { null }.resolve("ads", "http://tag/vast").playbackState.adGroupCount)
    }

    @Test
    fun schedulerSortsAscendingStableWithEndLast() {
        val breaks = listOf(AdBreak(Long.MIN_VALUE, "e"), AdBreak(5, "a"), AdBreak(0, "s"), AdBreak(5, "b"))
        // The indices sort by offset: s (index 2, at 0), then a (1) and b (3), both at 5 and kept
        // in input order, then e (0), whose Long.MIN_VALUE means end and goes last.
        assertEquals(listOf(2, 1, 3, 0), AdBreakScheduler.sortedOrder(breaks))
        // With four breaks and a one-entry ad list, the conversion rejects the call with
        // IllegalArgumentException.
        val result = runCatching { AdBreakScheduler.toAdPlaybackState("x", breaks, listOf(null)) }
        assertTrue(result.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun quartilesFireOnceInOrderAndRescale() {
        val fired = mutableListOf<String>()
        // For a 40_000 ms duration the quartiles sit at 10_000, 20_000 and 30_000 ms.
        val quartiles = QuartileTracker(40_000) { fired += it }
        // One jump to 20_000 fires start, first quartile and midpoint together, in that order.
        quartiles.onPosition(20_000)
        assertEquals(listOf("start", "firstQuartile", "midpoint"), fired)
        quartiles.updateDuration(999)
        quartiles.updateDuration(100_000)
        // After the rescale to 100_000 the third quartile sits at 75_000, so 30_000 fires nothing
        // new, and midpoint does not repeat.
        quartiles.onPosition(30_000)
        assertEquals(3, fired.size)
        quartiles.onPosition(75_000)
        quartiles.onComplete()
        // Complete fires once, and the later position at 100_000 adds nothing.
        quartiles.onComplete()
        quartiles.onPosition(100_000)
        assertEquals(listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"), fired)
    }

    @Test
    fun audibilityCountsOnlyViewableAudibleTimeToHalfTheDuration() {
        var now = 0L
        var fired = 0
        // With a 10_000 ms duration, half is 5_000 ms of time that is both viewable and audible.
        val meter = AudibilityMeter(10_000, { now }) { fired++ }
        meter.sample(true, true)
        now = 4_000; meter.sample(true, true)
        // Only the stretch from 0 to 4_000 ms counts. The later stretches, ending in a sample that
        // is not both viewable and audible, add nothing, so 4_000 ms is below 5_000 ms.
        now = 8_000; meter.sample(true, false)
        now = 9_000; meter.sample(false, true)
        // A 500 ms duration would lower the target to 250 ms, yet nothing fires, so the meter does
        // not act on this update.
        meter.updateDuration(500)
        assertEquals(0, fired)
        // At 8_000 ms the target is 4_000 ms, exactly what was accumulated, so the duration change
        // itself triggers the firing.
        meter.updateDuration(8_000)
        assertEquals(1, fired)
        now = 20_000; meter.sample(true, true)
        // The meter fires at most once, whatever later samples or durations arrive.
        meter.updateDuration(2_000)
        assertEquals(1, fired)
    }

    @Test
    fun controllerNeedsContinuousPlayingDwellAndFiresSkipAndClickOnce() {
        var now = 0L
        val events = mutableListOf<String>()
        val http = MapHttp()
        val tracker = VastTracker(ad(skipOffsetMs = 3000), http)
        val controller = AdPlayerController(ad(skipOffsetMs = 3000), tracker, QuartileTracker(8000) {},
            AudibilityMeter(4000, { now }) {}, { now }) { events += it }
        // Each tick first moves the fake clock, so the controller and the meter see the same time.
        fun tick(at: Long, position: Long, pct: Int = 100) { now = at; controller.tick(position, pct, 100, false) }
        tick(0, 0); tick(500, 500); tick(1000, 1000); tick(1500, 1500)
        tick(3000, 3000)
        // The stalled position at 4_000 ms and the 49% visibility at 5_000 ms each break the run
        // of good ticks. The dwell therefore restarts and is only met at 7_000 ms.
        tick(3500, 3500); tick(4000, 3500)
        tick(4500, 4000); tick(5000, 4500, pct = 49)
        tick(5500, 5000); tick(6000, 5500); tick(6500, 6000)
        assertTrue(events.isEmpty())
        tick(7000, 6500)
        assertEquals(listOf("viewable"), events)

        // The skip control appears exactly at the 3_000 ms skip offset, not a millisecond earlier.
        assertTrue(!controller.skipVisibleAt(2999) && controller.skipVisibleAt(3000))
        // Repeated taps fire skip and click once each. The tracker sends their URLs after
        // viewable's, in event order.
        controller.onSkipTapped(); controller.onSkipTapped()
        controller.onClickTapped(); controller.onClickTapped()
        assertEquals(listOf("viewable", "skip", "click"), events)
        assertEquals(listOf("http://t/v", "http://t/skip", "http://t/click"), http.sent)

        val unskippable = AdPlayerController(ad(), VastTracker(ad(), http), QuartileTracker(8000) {},
            AudibilityMeter(4000, { now }) {}, { now }) { events += it }
        // An ad with no skip offset never shows skip, even at Long.MAX_VALUE, and a tap adds no
        // event.
        unskippable.onSkipTapped()
        assertTrue(!unskippable.skipVisibleAt(Long.MAX_VALUE) && events.size == 3)
    }

    @Test
    fun trackerAddsIdentityToOwnServerUrlsOnly() {
        Harness.startApp()
        val own = "${stub.baseUrl}/track?event=start"
        val decorated = "${stub.baseUrl}/track?event=midpoint&app_bundle=x"
        val http = MapHttp()
        val tracker = VastTracker(VastAd("m", 1, null, null, emptyList(), listOf("${stub.baseUrl}/imp"),
            mapOf("start" to listOf(own, "https://third.example/p?a=1"), "midpoint" to listOf(decorated))), http)
        // Each event and the impression fire once, however often they are called. That gives four
        // sends: own start, third-party start, midpoint and impression.
        tracker.fire("start"); tracker.fire("start"); tracker.fire("midpoint")
        tracker.fireImpression(); tracker.fireImpression()
        assertEquals(4, http.sent.size)
        // Identity parameters are appended after the existing query with "&", starting with
        // app_bundle and ending with device_type=mobile.
        assertTrue(http.sent[0].startsWith("$own&app_bundle=com.drarorix.ads.testapp&"))
        assertTrue(http.sent[0].endsWith("&device_type=mobile"))
        assertEquals("https://third.example/p?a=1", http.sent[1])
        // A URL that already carries app_bundle is sent unchanged.
        assertEquals(decorated, http.sent[2])
        // An own-server URL with no query gets the identity parameters after "?".
        assertTrue(http.sent[3].startsWith("${stub.baseUrl}/imp?app_bundle="))
    }
}
