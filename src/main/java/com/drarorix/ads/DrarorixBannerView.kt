/*
 * Shows one ad creative inside a frame layout. load() sends a request beacon and asks the ad
 * source for a payload. The callback then either renders an image or HTML creative in a fresh web
 * view, hides the view on no fill, or reports an error. Each of these outcomes first tears down
 * the previous web view, tracker, expand dialog and MRAID objects, so at most one creative is
 * held. Page-finished sends the impression and starts a viewability tracker, whose viewable
 * callback sends a second beacon. Nearly every step runs inside runCatching, so failures become
 * onError calls or are swallowed instead of reaching the host app.
 */
package com.drarorix.ads

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drarorix.ads.internal.ClickOpener
import com.drarorix.ads.internal.Clicks
import com.drarorix.ads.internal.CreativeWebView
import com.drarorix.ads.internal.ServeClient
import com.drarorix.ads.internal.ServePayload
import com.drarorix.ads.internal.UrlBuilder
import com.drarorix.ads.internal.ViewabilityTracker
import com.drarorix.ads.mraid.ExpandDialog
import com.drarorix.ads.mraid.MraidBridge
import com.drarorix.ads.mraid.MraidController

class DrarorixBannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Comes from the layout attribute at inflation and is 0 when that attribute is absent; load()
     * reads it for the request beacon and the ad source, so set it before calling load().
     */
    var zoneId: Long = 0
    var contentUrl: String? = null
    /**
     * The anonymous object overrides nothing, so it relies on the interface's default methods and
     * every callback does nothing until setAdListener is called.
     */
    private var adListener: DrarorixAdListener = object : DrarorixAdListener {}

    /**
     * Assigned as soon as a payload arrives and cleared on no fill, error and destroy; the
     * impression, viewable and click paths return early while it is null.
     */
    private var currentPayload: ServePayload? = null
    private var tracker: ViewabilityTracker? = null
    private var creativeWebView: CreativeWebView? = null

    /** Injectable seams. Defaults wired to runtime singletons. */
    private var adSource: AdSource = AdSource { z, c, cb -> ServeClient(Drarorix.http).load(z, c, cb) }
    private var beaconSink: BeaconSink = BeaconSink { k, f -> Drarorix.beacons.ingest(k, f) }
    private var clickOpener: ClickOpener = ClickOpener { ctx, url -> Clicks.open(ctx, url) }

    /** Secondary constructor for injecting the seams. */
    internal constructor(
        context: Context, attrs: AttributeSet?,
        adSource: AdSource, beaconSink: BeaconSink, clickOpener: ClickOpener
    ) : this(context, attrs) {
        // The property initializers have already installed the runtime defaults, and these
        // assignments replace them.
        this.adSource = adSource
        this.beaconSink = beaconSink
        this.clickOpener = clickOpener
    }

    private var mraidBridge: MraidBridge? = null
    private var mraidController: MraidController? = null
    private var expandDialog: ExpandDialog? = null

    init {
        attrs?.let {
            // A malformed or missing styled attribute leaves zoneId at 0 instead of failing
            // inflation, and the finally block recycles the TypedArray even if getInt throws.
            runCatching {
                val ta = context.obtainStyledAttributes(it, R.styleable.DrarorixBannerView)
                try {
                    // Read as an Int and then widened, so XML cannot supply a zone id outside the
                    // Int range.
                    zoneId = ta.getInt(R.styleable.DrarorixBannerView_drarorixZoneId, 0).toLong()
                } finally {
                    ta.recycle()
                }
            }
        }
    }

    fun setAdListener(l: DrarorixAdListener) { adListener = l }
    /**
     * Nothing is torn down here, so the previous creative stays on screen until the ad source
     * calls back.
     */
    fun load() {
        runCatching {
            beaconSink.ingest(
                "request",
                payloadExtras(null) + mapOf("loadNonce" to java.util.UUID.randomUUID().toString())
            )
            adSource.load(
                zoneId,
                contentUrl,
                object : ServeClient.Callback {
                    override fun onAd(p: ServePayload) = onAdReceived(p)
                    override fun onNoFill() = onNoFillReceived()
                    override fun onError(code: Int, message: String) = onErrorReceived(code, message)
                }
            )
        }.onFailure { safeError(-1, it.message ?: "load failed") }
    }
    /**
     * Unlike a detach, this also clears the payload, so a later simulateClick does nothing.
     */
    fun destroy() { runCatching { teardownCreative(); currentPayload = null } }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching keeps currentPayload, so a click simulated afterwards still opens the
        // payload's URL.
        runCatching { teardownCreative() }
    }

    internal fun simulateDetach() { onDetachedFromWindow() }

    /**
     * Each release call has its own runCatching, so each field is still nulled even if its release
     * throws. The tracker is stopped and the dialog dismissed before the web view is destroyed.
     */
    private fun teardownCreative() {
        runCatching { tracker?.stop() }
        tracker = null
        runCatching { expandDialog?.dismiss() }
        expandDialog = null
        mraidController = null
        runCatching { mraidBridge?.destroy() }
        mraidBridge = null
        // The field is cleared before removal, so any callback that runs during removal sees no
        // web view.
        val wv = creativeWebView
        creativeWebView = null
        wv?.let { w ->
            runCatching { (w.parent as? ViewGroup)?.removeView(w) }
            runCatching { w.destroy() }
        }
    }

    private fun onAdReceived(payload: ServePayload) {
        runCatching {
            teardownCreative()
            currentPayload = payload
            // Restores visibility in case an earlier no-fill set it to GONE.
            visibility = VISIBLE
            val webView = CreativeWebView(context).apply {
                listener = object : CreativeWebView.Listener {
                    override fun onPageStarted() {
                        // For image creatives the bridge stays null, so this call does nothing.
                        mraidBridge?.injectMraidJs()
                    }
                    override fun onCreativeLoaded() {
                        // Inside apply, width and height resolve to the new web view's pixel size.
                        mraidBridge?.notifySizeChange(width, height)
                        handlePageFinished()
                    }
                    override fun onCreativeClicked(url: String) { handleClick(url) }
                }
            }
            creativeWebView = webView
            // Wire MRAID for html kinds only.
            if (payload.kind == "htmlzip" || payload.kind == "ext_tag") {
                mraidController = MraidController("inline", object : MraidController.Host {
                    override fun showExpanded() {
                        val wv = creativeWebView ?: return
                        val dialog = ExpandDialog(context) { mraidController?.close() }
                        expandDialog = dialog
                        dialog.expand(wv)
                    }
                    override fun collapse() {
                        expandDialog?.collapse()
                        expandDialog = null
                    }
                    override fun applyResize(w: Int, h: Int) {
                        val wv = creativeWebView ?: return
                        // For example, a resize to 320 by 50 at density 2.0 becomes 640 by 100
                        // pixels, and toInt truncates any fraction.
                        val d = context.resources.displayMetrics.density
                        wv.layoutParams = LayoutParams(
                            (w * d).toInt(),
                            (h * d).toInt()
                        )
                    }
                    override fun hide() { visibility = GONE }
                })
                // The controller was assigned just above, so the non-null assertion holds here.
                mraidBridge = MraidBridge(webView, mraidController!!) { url -> handleClick(url) }
            }
            addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

            when (payload.kind) {
                "image" -> {
                    val imgUrl = payload.imageUrl ?: throw IllegalStateException("image payload missing image_url")
                    webView.renderImage(imgUrl)
                    // Returning false lets the web view still handle the touch, and a click fires
                    // on every ACTION_UP.
                    webView.setOnTouchListener { _, ev ->
                        if (ev.actionMasked == MotionEvent.ACTION_UP) {
                            handleClick(UrlBuilder.clickUrl(payload))
                        }
                        false
                    }
                    // Reported right after rendering is requested, before the page-finished
                    // impression.
                    adListener.onAdLoaded()
                }
                "ext_tag", "htmlzip" -> {
                    val code = payload.html ?: throw IllegalStateException("${payload.kind} payload missing html")
                    // Relative URLs in the creative resolve against the configured base URL.
                    webView.renderHtml(Drarorix.config.baseUrl, code)
                    adListener.onAdLoaded()
                }
                else -> throw IllegalStateException("unsupported creative kind: ${payload.kind}")
            }
        }.onFailure { safeError(-1, it.message ?: "render failed") }
    }

    private fun onNoFillReceived() {
        // No fill hides the view with GONE, so it takes no layout space.
        runCatching {
            teardownCreative()
            currentPayload = null
            visibility = GONE
            adListener.onNoFill()
        }
    }

    private fun onErrorReceived(code: Int, message: String) {
        // Tear down the previous creative before surfacing the error.
        runCatching { teardownCreative(); currentPayload = null }
        safeError(code, message)
    }

    private fun safeError(code: Int, message: String) {
        // Exceptions thrown by the host's listener are swallowed here.
        runCatching { adListener.onError(code, message) }
    }

    // ---- internal seams (tests) ----
    internal fun simulatePageFinished() { handlePageFinished() }
    private fun handlePageFinished() {
        runCatching {
            // Inside the inline runCatching, this return exits handlePageFinished. Every
            // page-finished callback sends another impression.
            val p = currentPayload ?: return
            beaconSink.ingest("impression", payloadExtras(p))
            adListener.onImpression()
            // start viewability tracker on creative WebView
            val wv = creativeWebView ?: return
            startTracker(wv)
        }
    }

    private fun startTracker(wv: View) {
        runCatching {
            tracker?.stop()
            // The creative counts as viewable after at least 50 percent of it stays visible for
            // 1000 ms.
            tracker = ViewabilityTracker(
                view = wv,
                minVisiblePct = 50, dwellMs = 1000,
                listener = object : ViewabilityTracker.Listener {
                    override fun onViewable(timeToViewableMs: Long) = handleViewable(timeToViewableMs)
                    override fun onTimeout() = handleTimeout()
                    override fun onExposureChange(visiblePct: Int) = handleExposureChange(visiblePct)
                }
            )
            tracker?.start()
        }
    }

    internal fun simulateExposureChange(visiblePct: Int) { handleExposureChange(visiblePct) }
    private fun handleExposureChange(visiblePct: Int) {
        runCatching {
            // Exposure is forwarded only to the MRAID bridge, and no beacon is sent.
            mraidBridge?.notifyExposure(visiblePct)
        }
    }

    internal fun simulateViewable(timeToViewableMs: Long) { handleViewable(timeToViewableMs) }
    private fun handleViewable(timeToViewableMs: Long) {
        runCatching {
            val p = currentPayload ?: return
            val extra = payloadExtras(p) + mapOf(
                "time_to_viewable_ms" to timeToViewableMs,
                "viewable_mechanism" to "native-sdk",
            )
            beaconSink.ingest("viewable", extra)
        }
    }

    internal fun simulateTimeout() { handleTimeout() }
    private fun handleTimeout() {
        // A timeout only stops tracking and sends no beacon.
        runCatching { tracker?.stop() }
    }

    internal fun simulateClick() {
        val p = currentPayload ?: return
        handleClick(UrlBuilder.clickUrl(p))
    }
    private fun handleClick(url: String) {
        runCatching {
            // onAdClicked is reported only if the opener returns without throwing.
            clickOpener.open(context, url)
            adListener.onAdClicked()
        }
    }

    private fun payloadExtras(p: ServePayload?): Map<String, Any?> {
        // Before any payload, only the zone and content URL are known.
        if (p == null) {
            return mapOf(
                "mk_zone_id" to zoneId,
                "content_url" to contentUrl,
            )
        }
        return mapOf(
            "mk_zone_id" to p.zoneId,
            "mk_ad_item_id" to p.adItemId,
            "mk_campaign_id" to p.campaignId,
            "mk_advertiser_id" to p.advertiserId,
            "mk_publisher_id" to p.mkPublisherId,
            "mk_org_id" to p.mkOrgId,
            "request_id" to p.requestId,
            "signed_token" to p.signedToken,
            "expires_at" to p.expiresAt,
            "source_flow" to "drarorix-ads",
            "content_url" to contentUrl,
            "tracking" to p.tracking,
        )
    }
}
