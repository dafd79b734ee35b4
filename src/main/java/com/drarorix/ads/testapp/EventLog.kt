package com.drarorix.ads.testapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory event log shared across screens. Lines are timestamped and passed on to
 * every registered listener.
 */
internal object EventLog {
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val lines = mutableListOf<String>()
    private val listeners = mutableListOf<(String) -> Unit>()

    fun append(line: String) {
        // Produces e.g. "[09:05:03.042] instream: content ended" on a 24-hour clock.
        val stamped = "[${timestampFormat.format(Date())}] $line"
        lines.add(stamped)
        // Iterate over a copy so a listener that adds or removes listeners during its callback
        // doesn't disturb this loop.
        listeners.toList().forEach { it(stamped) }
    }

    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
        // Replay lines already in the buffer so a new view shows the full history.
        lines.forEach { listener(it) }
    }

    fun removeListener(listener: (String) -> Unit) {
        listeners.remove(listener)
    }
}
