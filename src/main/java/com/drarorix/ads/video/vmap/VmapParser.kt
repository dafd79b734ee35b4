package com.drarorix.ads.video.vmap

import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * Lightweight VMAP parser. Extracts the ad-break schedule (each `<AdBreak timeOffset>` plus the
 * `<AdTagURI>` values inside its `<AdSource>`).
 *
 * `timeOffset` forms supported: `start` → 0, `end` → a sentinel ([Long.MIN_VALUE]), and
 * `HH:MM:SS[.mmm]` → microseconds. Other forms yield no break.
 *
 * Every failure is caught and degrades to an empty schedule — a malformed VMAP never throws.
 */
internal object VmapParser {

    /** Ad breaks found in a VMAP document, in document order; empty for blank/invalid input. */
    fun parse(xml: String): List<AdBreak> =
        try {
            parseOrEmpty(xml)
        } catch (_: Throwable) {
            emptyList()
        }

    private fun localName(qualified: String): String {
        val idx = qualified.lastIndexOf(':')
        return if (idx >= 0) qualified.substring(idx + 1) else qualified
    }

    private fun parseOrEmpty(xml: String): List<AdBreak> {
        if (xml.isBlank()) return emptyList()
        val parser = Xml.newPullParser()
        // With namespaces off, names keep their prefix (for example "vmap:AdBreak"), so every
        // comparison goes through localName.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))

        val breaks = mutableListOf<AdBreak>()
        var inAdSource = false
        var currentOffsetUs: Long? = null
        // True while inside an <AdTagURI> that sits within an <AdSource>.
        var capturingTagUri = false
        var textBuffer: StringBuilder? = null

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (localName(parser.name)) {
                        "AdSource" -> inAdSource = true
                        "AdTagURI" ->
                            if (inAdSource) {
                                capturingTagUri = true
                            }
                        "AdBreak" ->
                            currentOffsetUs =
                                parseTimeOffset(parser.getAttributeValue(null, "timeOffset"))
                    }
                    // Reset on every start tag, so only the innermost element's text survives; an
                    // AdTagURI's own text is never mixed with surrounding whitespace or text
                    // before a child.
                    textBuffer = StringBuilder()
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                    textBuffer?.append(parser.text)
                }
                XmlPullParser.END_TAG -> {
                    val text = textBuffer?.toString()?.trim().orEmpty()
                    when (localName(parser.name)) {
                        "AdTagURI" -> {
                            if (capturingTagUri && text.isNotEmpty()) {
                                val off = currentOffsetUs
                                // A URI in a break whose offset was unsupported or absent is
                                // dropped. Several URIs in one break each yield an entry with the
                                // same offset.
                                if (off != null) breaks += AdBreak(off, text)
                            }
                            capturingTagUri = false
                        }
                        "AdSource" -> inAdSource = false
                        "AdBreak" -> currentOffsetUs = null
                    }
                    // With no buffer, text between an end tag and the next start tag is ignored.
                    textBuffer = null
                }
            }
            eventType = parser.next()
        }
        return breaks
    }

    /**
     * Resolve a `timeOffset` attribute to microseconds, or null when it is absent or blank.
     * `end` maps to the [Long.MIN_VALUE] sentinel.
     */
    private fun parseTimeOffset(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val v = raw.trim()
        return when {
            v.equals("start", ignoreCase = true) -> 0L
            v.equals("end", ignoreCase = true) -> Long.MIN_VALUE
            else -> parseTimestampUs(v)
        }
    }

    /** `HH:MM:SS[.mmm]` → microseconds, or null for any other or malformed form. */
    private fun parseTimestampUs(raw: String): Long? {
        val parts = raw.split(":")
        // Exactly three fields are required, so "1:30" or a bare "90" gives null.
        if (parts.size != 3) return null
        return try {
            val h = parts[0].toLong()
            val m = parts[1].toLong()
            val s = parts[2].toDouble()
            // For example, "01:02:03.5" gives 3_600_000_000 + 120_000_000 + 3_500_000 =
            // 3_723_500_000 µs.
            h * 3_600_000_000L + m * 60_000_000L + Math.round(s * 1_000_000)
        } catch (_: NumberFormatException) {
            null
        }
    }
}
