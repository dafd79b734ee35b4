/*
 * Gives each SDK job a button. Every press first reads the zone id or VAST token and saves it to
 * TestConfig, then makes one SDK call, and every listener callback is appended to EventLog with a
 * unit prefix. The banner and outstream views replace the previous view in their container, and
 * the old view is destroyed first. The interstitial and full-screen VAST units are created anew on
 * each press, preloaded, and shown from their own onReady callback. The environment radio group
 * only records a pending choice.
 */
package com.drarorix.ads.testapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.Toast
import com.drarorix.ads.Drarorix
import com.drarorix.ads.DrarorixAdListener
import com.drarorix.ads.DrarorixBannerView
import com.drarorix.ads.DrarorixInterstitial
import com.drarorix.ads.DrarorixVastVideo
import com.drarorix.ads.DrarorixVideoAdView

/**
 * The test app's launcher screen: one button per SDK job, every listener callback written to
 * the [EventLog] shown at the bottom.
 */
class MainActivity : Activity() {

    companion object {
        private const val CONVERSION_GOAL = "testapp_purchase"
        /**
         * In cents; AttributionTest finds the conversion pixel's value as 29.99, that is 2999 /
         * 100.
         */
        private const val CONVERSION_VALUE_CENTS = 2999L
        /**
         * Its mk_cid value, testapp-deeplink, is what AttributionTest expects the next conversion
         * to carry after this link is handled.
         */
        private const val DEEP_LINK = "drarorix-testapp://open?mk_cid=testapp-deeplink"
    }

    private lateinit var zoneIdInput: EditText
    private lateinit var vastTokenInput: EditText
    /**
     * Kept so that a reload and onDestroy can destroy the view that was last loaded.
     */
    private var banner: DrarorixBannerView? = null
    private var outstream: DrarorixVideoAdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        zoneIdInput = requireViewById(R.id.zoneIdInput)
        vastTokenInput = requireViewById(R.id.vastTokenInput)
        // Restores what zoneId() and vastToken() saved on the last press, valid or not.
        zoneIdInput.setText(TestConfig.zoneId)
        vastTokenInput.setText(TestConfig.vastToken)

        val envGroup = requireViewById<RadioGroup>(R.id.envGroup)
        // Any value other than LOCAL checks the prod button.
        envGroup.check(if (TestConfig.pendingEnv == TestConfig.Env.LOCAL) R.id.envLocal else R.id.envProd)
        envGroup.setOnCheckedChangeListener { _, checkedId ->
            val env = if (checkedId == R.id.envLocal) TestConfig.Env.LOCAL else TestConfig.Env.PROD
            // Only the pending value changes here; nothing in this screen switches the running
            // SDK.
            TestConfig.pendingEnv = env
            EventLog.append("env: ${env.name} saved; ${getString(R.string.env_restart_notice)}")
            Toast.makeText(this, R.string.env_restart_notice, Toast.LENGTH_LONG).show()
        }

        requireViewById<View>(R.id.btnLoadBanner).setOnClickListener { loadBanner() }
        requireViewById<View>(R.id.btnInterstitial).setOnClickListener { loadInterstitial() }
        requireViewById<View>(R.id.btnVastFullscreen).setOnClickListener { loadVastFullscreen() }
        requireViewById<View>(R.id.btnOutstream).setOnClickListener { loadOutstream() }
        requireViewById<View>(R.id.btnInstream).setOnClickListener {
            // vastToken() logs and saves on its own, so an empty token leaves a log line and
            // starts nothing.
            if (vastToken() != null) startActivity(Intent(this, InstreamDemoActivity::class.java))
        }
        requireViewById<View>(R.id.btnConversion).setOnClickListener {
            // Made unique per press from the clock; two presses in the same millisecond would
            // repeat it.
            val orderId = "order-${System.currentTimeMillis()}"
            Drarorix.trackConversion(CONVERSION_GOAL, CONVERSION_VALUE_CENTS, orderId)
            EventLog.append("conversion: goal=$CONVERSION_GOAL value=$CONVERSION_VALUE_CENTS order=$orderId")
        }
        requireViewById<View>(R.id.btnDeepLink).setOnClickListener {
            // A synthetic VIEW intent. The logged Boolean is what handleDeepLink returned, and
            // AttributionTest checks it reads captured=true.
            val captured = Drarorix.handleDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse(DEEP_LINK)))
            EventLog.append("deeplink: $DEEP_LINK captured=$captured")
        }
    }

    override fun onDestroy() {
        // Both views are destroyed before super, which also covers a view that was replaced but
        // kept in the field.
        banner?.destroy()
        outstream?.destroy()
        super.onDestroy()
    }

    /** The typed zone id, saved for the next start; null (and logged) when empty or not a number. */
    private fun zoneId(): Long? {
        val text = zoneIdInput.text.toString().trim()
        // Saved before validation, so text such as "abc" is saved, returns null and logs one line.
        TestConfig.zoneId = text
        return text.toLongOrNull().also { if (it == null) EventLog.append("zone id \"$text\" is not a number: nothing sent") }
    }

    /** The typed VAST token, saved for the next start; null (and logged) when empty. */
    private fun vastToken(): String? {
        val text = vastTokenInput.text.toString().trim()
        TestConfig.vastToken = text
        // ifEmpty maps "" (after trim) to null; any other text is returned as typed.
        return text.ifEmpty { null }.also { if (it == null) EventLog.append("VAST token is empty: nothing sent") }
    }

    /** Puts [view] in place of what [containerId] showed, filling it. */
    private fun <T : View> fill(containerId: Int, view: T): T {
        val container = requireViewById<FrameLayout>(containerId)
        // Without the clear, each load would stack a new view over the old one in the same
        // container.
        container.removeAllViews()
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    private fun loadBanner() {
        val zone = zoneId() ?: return
        // The old view is destroyed before its replacement is built, then removed from the
        // container by fill().
        banner?.destroy()
        val view = fill(R.id.bannerContainer, DrarorixBannerView(this))
        view.zoneId = zone
        view.setAdListener(adLogger("banner"))
        banner = view
        view.load()
    }

    private fun loadInterstitial() {
        val zone = zoneId() ?: return
        // Not stored in a field: the unit lives only through the listener, which shows it from
        // onReady.
        val unit = DrarorixInterstitial(this, zone)
        val log = adLogger("interstitial")
        // Delegation to the adLogger object handles the shared callbacks; only onReady and
        // onClosed are written out here.
        unit.setListener(object : DrarorixInterstitial.Listener, DrarorixAdListener by log {
            override fun onReady() {
                EventLog.append("interstitial: onReady")
                // show() is called inside onReady, and its Boolean is logged; DisplayAdsTest waits
                // for "interstitial: show=true".
                EventLog.append("interstitial: show=${unit.show(this@MainActivity)}")
            }
            override fun onClosed() = EventLog.append("interstitial: onClosed")
        })
        // preload() starts the request, and the listener above receives the outcome.
        unit.preload()
    }

    private fun loadVastFullscreen() {
        val token = vastToken() ?: return
        val unit = DrarorixVastVideo(this, token)
        // Inside this lambda, this is MainActivity, which is passed to display() once the video is
        // ready.
        unit.setListener(vastLogger("vast") { EventLog.append("vast: display=${unit.display(this)}") })
        unit.preload()
    }

    private fun loadOutstream() {
        val token = vastToken() ?: return
        outstream?.destroy()
        val view = fill(R.id.outstreamContainer, DrarorixVideoAdView(this))
        view.vastToken = token
        // The outstream view needs nothing extra on ready, so only the log line is written.
        view.setListener(vastLogger("outstream") {})
        outstream = view
        view.load()
    }

    /**
     * Each line starts with the unit name, so the tests can match on a prefix such as "banner:
     * on".
     */
    private fun adLogger(unit: String) = object : DrarorixAdListener {
        override fun onAdLoaded() = EventLog.append("$unit: onAdLoaded")
        override fun onNoFill() = EventLog.append("$unit: onNoFill")
        override fun onError(code: Int, message: String) = EventLog.append("$unit: onError $code $message")
        override fun onAdClicked() = EventLog.append("$unit: onAdClicked")
        override fun onImpression() = EventLog.append("$unit: onImpression")
    }

    /**
     * Writes onReady first and then runs the hook, so the log shows ready before the display
     * result.
     */
    private fun vastLogger(unit: String, onReady: () -> Unit) = object : DrarorixVastVideo.VastListener {
        override fun onReady() {
            EventLog.append("$unit: onReady")
            onReady()
        }
        override fun onNoAd() = EventLog.append("$unit: onNoAd")
        override fun onStart() = EventLog.append("$unit: onStart")
        override fun onFirstQuartile() = EventLog.append("$unit: onFirstQuartile")
        override fun onMidpoint() = EventLog.append("$unit: onMidpoint")
        override fun onThirdQuartile() = EventLog.append("$unit: onThirdQuartile")
        override fun onComplete() = EventLog.append("$unit: onComplete")
        override fun onSkip() = EventLog.append("$unit: onSkip")
        override fun onAdClicked() = EventLog.append("$unit: onAdClicked")
        override fun onClose() = EventLog.append("$unit: onClose")
        override fun onError(code: Int, message: String) = EventLog.append("$unit: onError $code $message")
    }
}
