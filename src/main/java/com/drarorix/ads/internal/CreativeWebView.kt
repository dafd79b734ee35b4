package com.drarorix.ads.internal

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView with locked security defaults for ad creatives.
 * - JavaScript ENABLED (HTML creatives require it).
 * - File and content access disabled.
 * - All navigation is intercepted and routed to the click handler.
 */
internal class CreativeWebView(context: Context) : WebView(context) {

    interface Listener {
        fun onPageStarted()
        fun onCreativeClicked(url: String)
        fun onCreativeLoaded()
    }

    var listener: Listener? = null

    init {
        settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
        }
        // Intercept navigation: the creative is never allowed to navigate away in-place;
        // a link tap is treated as a click and routed to the listener.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                listener?.onPageStarted()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Fires on every finished load, so each render call triggers onCreativeLoaded
                // again.
                listener?.onCreativeLoaded()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the load inside the WebView, so the creative never
                // navigates in place.
                return interceptAsClick(request.url?.toString())
            }

            // The deprecated overload still takes part in the interception, so either callback
            // path routes the link as a click.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return interceptAsClick(url)
            }
        }
    }

    private fun interceptAsClick(url: String?): Boolean {
        // A null URL returns false and the WebView handles that load itself.
        if (url == null) return false
        // With no listener the navigation is still cancelled, so the tap does nothing.
        listener?.onCreativeClicked(url)
        return true
    }

    /** Renders a simple image creative by URL. */
    fun renderImage(imageUrl: String) {
        // Escape the URL so it cannot break out of the src attribute.
        val safeUrl = imageUrl
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        // The & replacement runs first so the entities produced by the later replacements are not
        // escaped again. For example, x"y becomes x&quot;y.
        val html = "<html><body style=\"margin:0\"><img style=\"width:100%;height:100%;object-fit:contain\" src=\"$safeUrl\"></body></html>"
        // A null base URL gives the page an about:blank origin.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /** Renders a pre-built HTML creative. */
    fun renderHtml(baseUrl: String?, html: String) {
        // The base URL lets relative resource paths in the HTML resolve.
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
    }
}
