/*
 * Reads a VAST XML string in one forward pull-parser pass and builds a VastAd from it. Scope flags
 * (Linear, TrackingEvents, VideoClicks, MediaFiles) decide which child elements are captured. A
 * capturing tag plus a text buffer collect the trimmed text until the matching end tag. The result
 * is returned only if an Ad element, a media URL and a duration were all found.
 */
package com.drarorix.ads.video.vast

import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * Minimal, pure-data VAST parser. Parse-never-throws: any failure returns null.
 * Unknown elements are ignored.
 */
internal object VastParser {

    /**
     * Catching Throwable means XML errors, a failed timecode require and number-format errors all
     * end the parse with null.
     */
    fun parse(xml: String): VastAd? = try {
        parseOrNull(xml)
    } catch (_: Throwable) {
        null
    }

    private fun parseOrNull(xml: String): VastAd? {
        if (xml.isBlank()) return null
        val p = Xml.newPullParser()
        // With namespace processing off, p.name is the raw tag name, so a prefixed tag such as
        // "vast:Linear" matches none of the cases below.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(StringReader(xml))

        var hasAd = false
        var inLinear = false
        var inTrackingEvents = false // <TrackingEvents> scope
        var inVideoClicks = false    // <VideoClicks> scope
        var inMediaFiles = false     // <MediaFiles> scope
        var mediaUrl: String? = null
        var durationMs: Long? = null
        var skipOffsetMs: Long? = null
        var clickThroughUrl: String? = null
        val clickTrackingUrls = mutableListOf<String>()
        val impressionUrls = mutableListOf<String>()
        val trackingByEvent = linkedMapOf<String, MutableList<String>>()

        var currentTrackingEvent: String? = null
        // Names the element whose text is being collected. It is set only inside that element's
        // scope flag, except Impression, which is captured anywhere.
        var capturing: String? = null
        var textBuffer: StringBuilder? = null

        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (p.name) {
                        "Ad" -> hasAd = true
                        "TrackingEvents" -> inTrackingEvents = true
                        "VideoClicks" -> inVideoClicks = true
                        "MediaFiles" -> inMediaFiles = true
                        "Linear" -> {
                            inLinear = true
                            // Each Linear start tag overwrites skipOffsetMs, so the last Linear's
                            // skipoffset wins.
                            skipOffsetMs = parseSkipOffset(p.getAttributeValue(null, "skipoffset"))
                        }
                        "Duration" -> if (inLinear) capturing = "Duration"
                        "ClickThrough" -> if (inVideoClicks) capturing = "ClickThrough"
                        "MediaFile" -> if (inMediaFiles) capturing = "MediaFile"
                        "Impression" -> capturing = "Impression"
                        "ClickTracking" -> if (inVideoClicks) capturing = "ClickTracking"
                        "Tracking" -> if (inTrackingEvents) {
                            currentTrackingEvent = p.getAttributeValue(null, "event")
                            capturing = "Tracking"
                        }
                    }
                    // The buffer is replaced at every start tag and nulled at every end tag. For
                    // mixed content, only text after the last inner tag closes and before the next
                    // opens is kept, and a parent's text after a child is dropped.
                    textBuffer = StringBuilder()
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> textBuffer?.append(p.text)
                XmlPullParser.END_TAG -> {
                    // Trimmed text that is empty is never stored. Only the first non-empty
                    // MediaFile is kept, while ClickThrough and Duration keep the last value.
                    val text = textBuffer?.toString()?.trim().orEmpty()
                    when (p.name) {
                        "Duration" -> if (capturing == "Duration" && text.isNotEmpty()) durationMs = parseTimecode(text)
                        "MediaFile" -> if (capturing == "MediaFile" && text.isNotEmpty() && mediaUrl == null) mediaUrl = text
                        "ClickThrough" -> if (capturing == "ClickThrough" && text.isNotEmpty()) clickThroughUrl = text
                        "ClickTracking" -> if (capturing == "ClickTracking" && text.isNotEmpty()) clickTrackingUrls.add(text)
                        "Impression" -> if (capturing == "Impression" && text.isNotEmpty()) impressionUrls.add(text)
                        "Tracking" -> {
                            currentTrackingEvent?.let { ev ->
                                if (capturing == "Tracking" && text.isNotEmpty())
                                    // URLs are grouped per event in document order, and duplicates
                                    // are kept.
                                    trackingByEvent.getOrPut(ev) { mutableListOf() }.add(text)
                            }
                            // The event is cleared even when a Tracking tag lacked the attribute,
                            // so no beacon is recorded under a null key.
                            currentTrackingEvent = null
                        }
                        "Linear" -> inLinear = false
                        "TrackingEvents" -> inTrackingEvents = false
                        "VideoClicks" -> inVideoClicks = false
                        "MediaFiles" -> inMediaFiles = false
                    }
                    capturing = null
                    textBuffer = null
                }
            }
            event = p.next()
        }

        // A missing Ad, media URL or duration each yield null. The skip offset and click data may
        // still be empty.
        if (!hasAd) return null          // <VAST> shell, no <Ad>
        val src = mediaUrl ?: return null  // no media
        val dur = durationMs ?: return null // no duration
        return VastAd(src, dur, skipOffsetMs, clickThroughUrl, clickTrackingUrls, impressionUrls, trackingByEvent)
    }

    /** "HH:MM:SS.mmm" → ms. Throws on malformed; caller's try/catch turns throw into null. */
    private fun parseTimecode(raw: String): Long {
        val parts = raw.trim().split(":")
        require(parts.size == 3) { "bad timecode: $raw" }
        val h = parts[0].toLong()
        val m = parts[1].toLong()
        val s = parts[2].toDouble()
        // Example: "00:01:30.500" gives 0 + 60000 + round(30.5 × 1000) = 90500 ms. Seconds may
        // carry any fraction and are rounded to whole ms.
        return h * 3_600_000L + m * 60_000L + Math.round(s * 1000.0)
    }

    /** Absent/unparsable → null. Percent form ("10%") → null. */
    private fun parseSkipOffset(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        // A percent form such as "10%" is rejected before timecode parsing is tried.
        if (raw.endsWith("%")) return null
        return try {
            parseTimecode(raw)
        } catch (_: Exception) {
            // A bad skipoffset only loses the skip offset. Unlike a bad Duration, it does not
            // abort the whole parse.
            null
        }
    }
}
