package com.drarorix.ads.testapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.drarorix.ads.Drarorix
import com.drarorix.stub.AdServerStub
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the test app as a user does: a process start with LOCAL chosen, then the launcher. */
object Harness {
    val stub: AdServerStub get() = AdServerStub.shared
    private val log = mutableListOf<String>()
    private var logListening = false

    /** A new process start that applies [env], chosen on an earlier run (the stand-in for LOCAL). */
    fun startApp(env: TestConfig.Env = TestConfig.Env.LOCAL): TestApplication {
        stub.requests.clear()
        val app = RuntimeEnvironment.getApplication() as TestApplication
        TestConfig.init(app)
        TestConfig.pendingEnv = env
        Drarorix.resetForTest()
        if (!logListening) {
            logListening = true
            EventLog.addListener { synchronized(log) { log.add(it) } }
        }
        synchronized(log) { log.clear() }
        app.onCreate()
        return app
    }

    /** MainActivity through the manifest's launcher intent. */
    fun launch(app: TestApplication): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get() as MainActivity
    }

    /** Event-log lines appended since the last start. */
    fun logLines(): List<String> = synchronized(log) { log.toList() }

    fun logged(fragment: String): Boolean = logLines().any { it.contains(fragment) }

    /** Advances the main looper's clock in 10 ms steps, leaving background threads real time too. */
    fun idle(ms: Long) {
        repeat((ms / 10).toInt()) { step() }
    }

    fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            if (waited > timeoutMs) fail("timed out waiting for $what; log: ${logLines()}")
            step()
            waited += 10
        }
    }

    /** The activity that the last startActivity call asked for, built and started. */
    fun <T : Activity> startedActivity(from: Activity, cls: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity!!
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}
