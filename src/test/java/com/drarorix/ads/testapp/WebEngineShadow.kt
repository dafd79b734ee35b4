package com.drarorix.ads.testapp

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
 * viewability sees the creative's real area. Registered in robolectric.properties.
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
