package com.drarorix.ads.video.vmap

/**
 * A single ad break declared by a VMAP document. [timeOffsetUs] is the video position
 * (microseconds) the break fires at; [vastUrl] is an `<AdTagURI>` found inside an
 * `<AdSource>` of that break.
 */
data class AdBreak(val timeOffsetUs: Long, val vastUrl: String)
