package com.drarorix.ads.testapp

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: starts the ad-server stand-in, boots the app from its manifest
 * with LOCAL chosen (as on an earlier run) and pointed at the stand-in, opens MainActivity through
 * the launcher intent, writes target/main-screen.png and prints the event log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val activity = Harness.launch(Harness.startApp())
        Harness.idle(500)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("main screen: ${png.absolutePath}")
        println("event log:")
        Harness.logLines().ifEmpty { listOf("(empty)") }.forEach { println("  $it") }
    }
}
