package com.drarorix.ads.internal

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drarorix.ads.Drarorix
import com.drarorix.ads.mraid.ExpandDialog
import com.drarorix.ads.mraid.MraidBridge
import com.drarorix.ads.mraid.MraidController

/**
 * Full-screen interstitial started by [com.drarorix.ads.DrarorixInterstitial.show]. Claims its
 * [InterstitialAdHolder] entry, renders the creative as the banner does, sends the impression once
 * the creative has loaded, and shows the close button after the entry's delay.
 */
internal class InterstitialActivity : Activity() {

    private var entry: InterstitialAdHolder.Entry? = null
    private var webView: CreativeWebView? = null
    private var bridge: MraidBridge? = null
    private var closeButton: View? = null
    private var impressionSent = false
    private var closed = false
    private val handler = Handler(Looper.getMainLooper())
    private val showCloseButton = Runnable { closeButton?.visibility = View.VISIBLE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val claimed = intent.getStringExtra(EXTRA_AD_ID)?.let { InterstitialAdHolder.remove(it) }
        if (claimed == null) {
            finish()
            return
        }
        entry = claimed
        val payload = claimed.payload

        val wv = CreativeWebView(this)
        webView = wv
        wv.listener = object : CreativeWebView.Listener {
            override fun onPageStarted() {
                bridge?.injectMraidJs()
            }
            override fun onCreativeLoaded() {
                bridge?.notifySizeChange(wv.width, wv.height)
                sendImpression()
            }
            override fun onCreativeClicked(url: String) = handleClick(url)
        }
        val isHtml = payload.kind == "htmlzip" || payload.kind == "ext_tag"
        if (isHtml) {
            // The interstitial is already full screen, so expand changes nothing on screen; the
            // controller refuses resize for this placement; a close of the creative, from the
            // expanded or the default state, closes the ad.
            val controller = MraidController("interstitial", object : MraidController.Host {
                override fun showExpanded() = Drarorix.internalDebugLog("mraid: interstitial already full screen")
                override fun applyResize(w: Int, h: Int) = Unit
                override fun collapse() = close()
                override fun hide() = close()
            })
            bridge = MraidBridge(wv, controller) { url -> handleClick(url) }
        }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.addView(wv, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val close = ExpandDialog.closeButton(this) { close() }.apply { visibility = View.GONE }
        closeButton = close
        val size = dp(ExpandDialog.CLOSE_BUTTON_SIZE_DP)
        root.addView(close, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
        setContentView(root)

        if (isHtml) {
            wv.renderHtml(Drarorix.config.baseUrl, payload.html.orEmpty())
        } else {
            wv.renderImage(payload.imageUrl.orEmpty())
            // As in the banner: every ACTION_UP on the image is a click, and the WebView still
            // gets the event.
            wv.setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_UP) handleClick(UrlBuilder.clickUrl(payload))
                false
            }
        }
        handler.postDelayed(showCloseButton, claimed.closeButtonDelaySeconds * 1000L)
    }

    private fun sendImpression() {
        val e = entry ?: return
        if (impressionSent) return
        impressionSent = true
        val p = e.payload
        runCatching {
            e.beaconSink.ingest("impression", mapOf(
                "mk_zone_id" to p.zoneId,
                "mk_ad_item_id" to p.adItemId,
                "mk_campaign_id" to p.campaignId,
                "mk_advertiser_id" to p.advertiserId,
                "request_id" to p.requestId,
            ))
        }
    }

    private fun handleClick(url: String) {
        val e = entry ?: return
        runCatching {
            Clicks.open(this, url)
            e.onClicked()
        }
    }

    /** Reports onClosed once and finishes. */
    private fun close() {
        if (closed) return
        closed = true
        runCatching { entry?.onClosed?.invoke() }
        finish()
    }

    /** Back closes the ad only once the close button is showing. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (closeButton?.visibility == View.VISIBLE) close()
    }

    override fun onDestroy() {
        handler.removeCallbacks(showCloseButton)
        bridge?.destroy()
        bridge = null
        webView?.let { w ->
            (w.parent as? ViewGroup)?.removeView(w)
            w.destroy()
        }
        webView = null
        super.onDestroy()
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    companion object {
        const val EXTRA_AD_ID = "com.drarorix.ads.EXTRA_AD_ID"
    }
}
