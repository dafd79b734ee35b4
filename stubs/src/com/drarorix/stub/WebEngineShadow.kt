// STAND-IN for the web engine's sizing of a WebView, which Robolectric (the Android host here)
// leaves out. Not the engine: a Robolectric shadow, registered in robolectric.properties.
package com.drarorix.stub

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Plays the part of the web engine that Robolectric's WebView lacks: size and frame, which
 * WebView hands to its engine. As on a device, a WebView takes the size its parent offers, so
 * viewability sees the creative's real area.
 */
@Implements(WebView::class)
class WebEngineShadow : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        Shadow.directlyOn<Any, View>(webView, View::class.java, "setMeasuredDimension",
            int(View.MeasureSpec.getSize(widthMeasureSpec)), int(View.MeasureSpec.getSize(heightMeasureSpec)))
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        Shadow.directlyOn(webView, View::class.java, "setFrame", int(left), int(top), int(right), int(bottom))

    private fun int(value: Int) = ClassParameter.from(Int::class.javaPrimitiveType, value)
}
