package com.drarorix.ads.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.drarorix.ads.internal.Log

/**
 * Bidirectional MRAID JS bridge between a creative's [WebView] and the native
 * [MraidController].
 *
 * Native → JS: injects the MRAID script asset and pushes exposure, size, state
 * and error updates into the page. JS → native: the `@JavascriptInterface`
 * methods are invoked on the JS binder thread; each delegates its actual work
 * onto the main thread via a [Handler]. After [destroy] no further action runs.
 *
 * @param webView The [WebView] the bridge wires into.
 * @param controller The [MraidController] the creative's MRAID calls delegate to.
 * @param clicks Invoked to fire a creative's click / `open`.
 */
internal class MraidBridge(
  private val webView: WebView,
  private val controller: MraidController,
  private val clicks: (String) -> Unit,
) {

  /**
   * Volatile because destroy() and the checks may run on different threads, including the JS
   * binder thread.
   */
  @Volatile private var destroyed = false
  private var readyFired = false

  /** Main-thread handler for state-machine dispatch from the JS binder thread. */
  private val mainHandler = Handler(Looper.getMainLooper())

  init {
    // The page reaches this object as window.DrarorixMraidNative. WebView exposes it only to pages
    // loaded after registration, so this happens at construction.
    webView.addJavascriptInterface(this, JS_INTERFACE_NAME)
  }

  /** Stops all further bridge actions. */
  fun destroy() {
    destroyed = true
  }

  /**
   * Loads the MRAID script asset, fills in the controller's placement type and
   * evaluates it in the page. Does nothing if the asset cannot be read.
   */
  fun injectMraidJs() {
    if (destroyed) return
    val raw = try {
      webView.context.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (_: Throwable) {
      return
    }
    // Every occurrence of the token is replaced with placementType verbatim.
    evaluate(raw.replace(PLACEMENT_TOKEN, controller.placementType))
  }

  /** Reports the visible-area percent (clamped to 0..100) to the creative. */
  fun notifyExposure(pct: Int) {
    if (destroyed) return
    val clamped = pct.coerceIn(0, 100)
    evaluate("mraid._exposure($clamped, null);")
  }

  /**
   * Reports screen and ad sizes to the creative; on the first call also marks
   * the controller ready and fires the MRAID ready event.
   */
  fun notifySizeChange(w: Int, h: Int) {
    if (destroyed) return
    val metrics = webView.context.resources.displayMetrics
    val screenW = metrics.widthPixels
    val screenH = metrics.heightPixels
    // Screen size is sent as both screen and max size. Position is always 0,0 with the given w and
    // h.
    val js = StringBuilder()
      .append("mraid._sizes($screenW, $screenH, $screenW, $screenH);")
      .append("mraid._position(0, 0, $w, $h);")
    if (!readyFired) {
      readyFired = true
      // The controller is marked ready before mraid._ready() is queued for the page, and both
      // happen once per bridge.
      controller.onReady()
      js.append("mraid._ready();")
    }
    evaluate(js.toString())
  }

  // ----------------------------------------------------------------- JS surface

  @JavascriptInterface
  fun open(url: String) {
    runOnMain { clicks(url) }
  }

  @JavascriptInterface
  fun expand() {
    // controller.expand() runs on the main thread, so state transitions are never made from the
    // binder thread.
    runOnMain { applyResult(controller.expand(), "expand") }
  }

  @JavascriptInterface
  fun resize(w: Int, h: Int) {
    runOnMain { applyResult(controller.resize(w, h), "resize") }
  }

  @JavascriptInterface
  fun close() {
    runOnMain { applyResult(controller.close(), "close") }
  }

  /** Accepted from the creative but ignored. */
  @JavascriptInterface
  fun setExpandProperties(json: String) {}

  /** Accepted from the creative but ignored. */
  @JavascriptInterface
  fun setResizeProperties(json: String) {}

  /** Pushes the new state on success, or fires an MRAID error for [action]. */
  private fun applyResult(ok: Boolean, action: String) {
    if (ok) {
      // The state is read after the transition, so the page gets the resulting state.
      evaluate("mraid._setState(${jsString(jsStateName(controller.getState()))});")
    } else {
      evaluate("mraid._fireError(${jsString("invalid state transition")}, ${jsString(action)});")
    }
  }

  private fun jsStateName(s: MraidController.State): String = when (s) {
    MraidController.State.LOADING -> "loading"
    MraidController.State.DEFAULT -> "default"
    MraidController.State.EXPANDED -> "expanded"
    MraidController.State.RESIZED -> "resized"
    MraidController.State.HIDDEN -> "hidden"
  }

  /** Wraps [s] in single quotes as a JS string literal, escaping single quotes. */
  private fun jsString(s: String): String = "'" + s.replace("'", "\\'") + "'"

  /**
   * Runs [block] on the main thread (directly if already there), skipping it
   * once destroyed and logging any failure.
   */
  private fun runOnMain(block: () -> Unit) {
    // destroyed is checked when the runnable runs, not when it is posted, so work queued before
    // destroy() is dropped.
    val guarded = Runnable {
      if (destroyed) return@Runnable
      try {
        block()
      } catch (e: Throwable) {
        // Failures are logged and swallowed so one bad action cannot throw on the main looper.
        Log.d("MraidBridge action failed: ${e.message}")
      }
    }
    // Running directly on main keeps nested calls synchronous, such as applyResult then evaluate,
    // and preserves their order.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      guarded.run()
    } else {
      mainHandler.post(guarded)
    }
  }

  private fun evaluate(js: String) {
    // WebView calls must be made on the main thread, so every evaluation goes through runOnMain.
    runOnMain { webView.evaluateJavascript(js, null) }
  }

  companion object {
    private const val ASSET_NAME = "drarorix-mraid.js"
    const val JS_INTERFACE_NAME = "DrarorixMraidNative"
    private const val PLACEMENT_TOKEN = "%%PLACEMENT%%"
  }
}
