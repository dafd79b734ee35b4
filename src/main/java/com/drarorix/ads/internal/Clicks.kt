package com.drarorix.ads.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a click-through URL with an ACTION_VIEW intent. */
internal object Clicks : ClickOpener {
    override fun open(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Outside an Activity there is no task to join, so the browser starts one.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
