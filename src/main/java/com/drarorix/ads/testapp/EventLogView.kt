/*
 * Shows the shared EventLog in a scrolling, selectable TextView. Subscribing on attach replays the
 * buffered history, and unsubscribing on detach stops further lines.
 */
package com.drarorix.ads.testapp

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Scrollable event log displayed by the demo screens. Backed by the shared [EventLog] —
 * new lines are appended to the TextView as they arrive.
 */
class EventLogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs) {

    private val textView = TextView(context).apply {
        gravity = android.view.Gravity.START
        setPadding(24, 16, 24, 16)
        textSize = 11f
        setTextIsSelectable(true)
    }
    /**
     * One field keeps the lambda identical for addListener and removeListener; a new lambda would
     * never be removed.
     */
    private val subscriber: (String) -> Unit = { line -> this@EventLogView.appendLine(line) }

    init {
        addView(textView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventLog.addListener(subscriber)
    }

    override fun onDetachedFromWindow() {
        EventLog.removeListener(subscriber)
        super.onDetachedFromWindow()
    }

    private fun appendLine(line: String) {
        val current = textView.text
        // The newline goes only between lines, so the first line has no leading blank line.
        textView.append(if (current.isNullOrEmpty()) line else "\n$line")
        // Posted so the scroll runs after the current append and reaches the new bottom.
        post { fullScroll(FOCUS_DOWN) }
    }
}
