package com.drarorix.ads.internal

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands an ad from the unit that shows it to the Activity it starts: the entry waits here under
 * an id carried by the intent, and the Activity claims it with [remove].
 */
internal open class AdHolder<E : Any> {

    private val entries = ConcurrentHashMap<String, E>()

    fun put(entry: E): String = UUID.randomUUID().toString().also { entries[it] = entry }

    /** Takes the entry out; null when there is none (already claimed or dropped). */
    fun remove(id: String): E? = entries.remove(id)
}
