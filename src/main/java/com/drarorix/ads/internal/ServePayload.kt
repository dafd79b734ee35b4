package com.drarorix.ads.internal

/** Parsed `/serve` response. */
internal data class ServePayload(
    val adItemId: Long,
    val campaignId: Long,
    val advertiserId: Long,
    val zoneId: Long,
    val requestId: String,
    val kind: String,
    val imageUrl: String? = null,
    val clickUrl: String? = null,
    val html: String? = null,
    val clickMacro: Boolean = false,
    val width: Int,
    val height: Int,
    val signedToken: String? = null,
    val expiresAt: String? = null,
    val tracking: Boolean = true,
    /** Drarorix publisher id for this ad item; 0 when absent. */
    val mkPublisherId: Long = 0L,
    /** Drarorix org id for this ad item; 0 when absent. */
    val mkOrgId: Long = 0L,
)
