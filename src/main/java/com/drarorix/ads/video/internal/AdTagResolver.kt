package com.drarorix.ads.video.internal

import androidx.media3.common.AdPlaybackState
import com.drarorix.ads.internal.DrarorixInternalHttp
import com.drarorix.ads.video.vast.VastAd
import com.drarorix.ads.video.vast.VastParser
import com.drarorix.ads.video.vmap.AdBreak
import com.drarorix.ads.video.vmap.VmapParser

/**
 * Fetches an adTagUrl (VMAP pod or a single `<VAST>`) via [DrarorixInternalHttp], parses it with
 * [VastParser]/[VmapParser], and converts the pod into the index-parallel
 * [androidx.media3.common.AdPlaybackState] plus a per-group [VastAd] map.
 *
 * - VMAP → one break per parsed break, each mapped to its fetched [VastAd] (`null` for a failed
 *   fetch or parse).
 * - bare `<VAST>` → a single `AdBreak(0, adTagUrl)`.
 * - no breaks, a missing HTTP client or a non-2xx response → the empty timeline
 *   `AdPlaybackState(adsId)`.
 *
 * A break whose ad has no media URL is published with a load error on its single slot.
 */
internal class AdTagResolver(
    private val httpSupplier: () -> DrarorixInternalHttp?,
) {
    /**
     * Resolve [adTagUrl] into a per-group ad map + pre-published [AdPlaybackState].
     * Never throws: any `Throwable` inside the fetch+parse collapses to [empty].
     */
    fun resolve(adsId: Any, adTagUrl: String): Result =
        runCatching { resolveOrThrow(adsId, adTagUrl) }.getOrElse { empty(adsId) }

    private fun resolveOrThrow(adsId: Any, adTagUrl: String): Result {
        val http = httpSupplier() ?: return empty(adsId)
        val tagResult = http.getBlocking(adTagUrl)
        // A failed tag fetch yields no groups at all, not a timeline of error slots.
        if (tagResult.code !in 200..299) return empty(adsId)
        val body = tagResult.body

        val (breaks, adsByGroupInOriginalIndex) = if (isVmapRoot(body)) {
            val vmapBreaks = VmapParser.parse(body)
            // Position-for-position: a failed fetch leaves a null slot so its break stays in
            // the timeline.
            vmapBreaks to vmapBreaks.map { fetchAd(http, it.vastUrl) }
        } else {
            // A single <VAST>: one break at offset 0.
            listOf(AdBreak(0, adTagUrl)) to listOf(VastParser.parse(body))
        }

        // Reached by a VMAP that parses to no breaks.
        if (breaks.isEmpty()) return empty(adsId)

        val order = AdBreakScheduler.sortedOrder(breaks)
        // Group index (time-ascending) → the ad of that break.
        val adsByGroup = order.withIndex().associate { (group, orig) -> group to adsByGroupInOriginalIndex[orig] }
        // Kept in the original order because [AdBreakScheduler.toAdPlaybackState] does its own
        // sort; passing sorted media would reorder it twice.
        val mediaByBreak = adsByGroupInOriginalIndex.map { ad -> ad?.mediaUrl }

        val playbackState = AdBreakScheduler.toAdPlaybackState(adsId, breaks, mediaByBreak)
        return Result(adsByGroup, playbackState)
    }

    /** GET a VAST document and parse it; any failure (transport/non-2xx/parse) → null. */
    private fun fetchAd(http: DrarorixInternalHttp, vastUrl: String): VastAd? = try {
        val result = http.getBlocking(vastUrl)
        if (result.code in 200..299) VastParser.parse(result.body) else null
    } catch (_: Throwable) {
        null
    }

    private fun empty(adsId: Any) = Result(emptyMap(), AdPlaybackState(adsId))

    /** True = the body's XML-namespace-local root element is `VMAP`; anything else → single-VAST. */
    private fun isVmapRoot(xml: String): Boolean {
        var i = xml.indexOf('<')
        while (i in 0 until xml.length) {
            val end = xml.indexOf('>', i)
            // A tag with no closing '>' is treated as not VMAP.
            if (end < 0) return false
            val tag = xml.substring(i, end + 1)
            // Skip the XML declaration (<?xml …?>) and comments (<!-- … -->).
            if (tag.startsWith("<?") || tag.startsWith("<!--")) {
                i = xml.indexOf('<', end + 1)
                continue
            }
            // Example: "<vmap:VMAP xmlns:vmap=…>" gives "vmap:VMAP", and the prefix is then
            // dropped. The match is case-sensitive.
            val name = tag.removePrefix("<").trimStart('/').takeWhile { !it.isWhitespace() && it != '>' && it != '/' }
            return name.substringAfterLast(':') == "VMAP"
        }
        return false
    }

    /**
     * The full resolution. [adsByGroup] is keyed by break-group index and maps to the parsed ad
     * for that break (`null` = failed fetch or parse).
     */
    internal class Result(
        val adsByGroup: Map<Int, VastAd?>,
        val playbackState: AdPlaybackState,
    )
}
