package com.drarorix.ads.video.internal

import androidx.media3.common.AdPlaybackState
import androidx.media3.common.MediaItem
import com.drarorix.ads.video.vmap.AdBreak

/**
 * Pure mappers from the flat [AdBreak] list to the index-parallel [AdPlaybackState] and the
 * canonical break order. No Android UI, no Player: only media3 [AdPlaybackState], which is
 * plain data.
 */
internal object AdBreakScheduler {

    /**
     * Canonical ascending play order over the ORIGINAL [breaks] indices: ascending
     * `timeOffsetUs`, stable on ties (input order preserved), `Long.MIN_VALUE` sorted last.
     */
    fun sortedOrder(breaks: List<AdBreak>): List<Int> =
        breaks.indices.sortedBy { breaks[it].timeOffsetUs.takeUnless { o -> o == Long.MIN_VALUE } ?: Long.MAX_VALUE }

    /**
     * Builds the timeline with one ad per group, groups in canonical ascending order.
     * [breaks]/[mediaByBreak] are index-parallel over the ORIGINAL break index
     * (`mediaByBreak[i]` = the playable media URL for `breaks[i]`). A slot with a URL is published
     * as [AdPlaybackState.AD_STATE_AVAILABLE]; a `null` slot is published as
     * [AdPlaybackState.AD_STATE_ERROR] instead.
     */
    fun toAdPlaybackState(adsId: Any, breaks: List<AdBreak>, mediaByBreak: List<String?>): AdPlaybackState {
        // After reordering, a size mismatch would pair a break with another break's media, so it
        // fails fast with IllegalArgumentException.
        require(breaks.size == mediaByBreak.size) { "breaks (${breaks.size}) and mediaByBreak (${mediaByBreak.size}) must be the same size" }
        // No breaks gives a timeline with no ad groups.
        if (breaks.isEmpty()) return AdPlaybackState(adsId)
        val order = sortedOrder(breaks)
        val sortedBreaks = order.map { breaks[it] }
        val sortedMedia = order.map { mediaByBreak[it] }

        // Group times go in already sorted, so group index i is the i-th break in play order, not
        // the original index.
        var state = AdPlaybackState(adsId, *sortedBreaks.map { it.timeOffsetUs }.toLongArray())
        sortedBreaks.indices.forEach { groupIndex ->
            state = state.withAdCount(groupIndex, 1) // one ad per break
            val mediaUrl = sortedMedia[groupIndex]
            state = if (mediaUrl != null) {
                state.withAvailableAdMediaItem(groupIndex, 0, MediaItem.fromUri(mediaUrl))
            } else {
                // Nothing playable: mark the slot as a load error rather than leaving it unavailable.
                state.withAdLoadError(groupIndex, 0)
            }
        }
        return state
    }

    /**
     * One-line summary of a timeline for logging. Counts groups by the state of their first ad:
     * `available` = has a playable item, `error` = load error. Groups in any other state count as
     * neither.
     */
    fun summarizeForLog(state: AdPlaybackState): String {
        var available = 0
        var error = 0
        for (group in 0 until state.adGroupCount) {
            when {
                // getOrNull keeps a group with no ad states from throwing; such a group counts as
                // neither. Example: three groups, two with URLs, gives groups=3 available=2
                // error=1.
                state.getAdGroup(group).states.getOrNull(0) == AdPlaybackState.AD_STATE_AVAILABLE -> available++
                state.getAdGroup(group).states.getOrNull(0) == AdPlaybackState.AD_STATE_ERROR -> error++
            }
        }
        return "instream: adPlaybackState published groups=${state.adGroupCount} available=$available error=$error"
    }
}
