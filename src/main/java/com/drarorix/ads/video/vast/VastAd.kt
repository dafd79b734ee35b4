package com.drarorix.ads.video.vast

/**
 * durationMs comes from the Linear Duration timecode. mediaUrl is the first non-empty MediaFile
 * text.
 */
internal data class VastAd(
    val mediaUrl: String,
    val durationMs: Long,
    /** Parsed skipoffset; null when absent. Percent-form values are treated as unknown (null). */
    val skipOffsetMs: Long?,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val impressionUrls: List<String>,
    /** Tracking beacons keyed by the Tracking element's event attribute (start/firstQuartile/midpoint/…). */
    val trackingByEvent: Map<String, List<String>>,
)
