package com.drarorix.ads.testapp

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.drarorix.ads.Drarorix
import com.drarorix.ads.testapp.Harness.logged
import com.drarorix.ads.testapp.Harness.stub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Jobs 1–2: the app's start, its launcher screen and the environment switch. */
@RunWith(RobolectricTestRunner::class)
class TestAppTest {

    @Test
    fun manifestApplicationInitializesTheSdk() {
        // Robolectric creates the manifest's application before the test body runs, so the SDK is
        // already initialized here without the test calling anything.
        assertTrue(RuntimeEnvironment.getApplication() is TestApplication)
        assertTrue(Drarorix.isInitialized)
    }

    @Test
    fun launcherOpensMainActivityWithItsViewsAndStrings() {
        val activity = Harness.launch(Harness.startApp())
        val buttons = mapOf(
            R.id.btnLoadBanner to R.string.btn_load_banner, R.id.btnInterstitial to R.string.btn_interstitial,
            R.id.btnVastFullscreen to R.string.btn_vast_fullscreen, R.id.btnOutstream to R.string.btn_outstream,
            R.id.btnInstream to R.string.btn_instream, R.id.btnConversion to R.string.btn_conversion,
            R.id.btnDeepLink to R.string.btn_deep_link,
        )
        buttons.forEach { (id, text) -> assertEquals(activity.getString(text), activity.requireViewById<Button>(id).text) }
        assertEquals(activity.getString(R.string.hint_zone_id), activity.requireViewById<EditText>(R.id.zoneIdInput).hint)
        assertEquals(activity.getString(R.string.hint_vast_token), activity.requireViewById<EditText>(R.id.vastTokenInput).hint)
        assertEquals(activity.getString(R.string.env_prod), activity.requireViewById<RadioButton>(R.id.envProd).text)
        // Harness.startApp() is called with no environment, and LOCAL is the radio button that
        // ends up checked.
        assertEquals(R.id.envLocal, activity.requireViewById<RadioGroup>(R.id.envGroup).checkedRadioButtonId)
        activity.requireViewById<FrameLayout>(R.id.bannerContainer)
        activity.requireViewById<FrameLayout>(R.id.outstreamContainer)
        activity.requireViewById<EventLogView>(R.id.eventLog)
        assertEquals("Drarorix SDK Test", activity.title)
    }

    @Test
    fun environmentChoicePersistsAndAppliesAtTheNextStart() {
        // Starting in PROD makes the LOCAL click a real change, so the pending and active
        // environments can be seen to differ afterwards.
        val app = Harness.startApp(TestConfig.Env.PROD)
        val activity = Harness.launch(app)
        activity.requireViewById<RadioButton>(R.id.envLocal).performClick()
        assertEquals(TestConfig.Env.LOCAL, TestConfig.pendingEnv)
        assertEquals(activity.getString(R.string.env_restart_notice), ShadowToast.getTextOfLatestToast())
        // The click only records a pending choice and shows the toast; the running process keeps
        // PROD.
        assertEquals(TestConfig.Env.PROD, TestConfig.activeEnv)

        // The next process start.
        Drarorix.resetForTest()
        // Drarorix.resetForTest() just above clears the SDK singleton, so this second onCreate
        // acts like a fresh process start and promotes the pending LOCAL choice to active.
        app.onCreate()
        assertEquals(TestConfig.Env.LOCAL, TestConfig.activeEnv)
        assertEquals(stub.baseUrl, TestConfig.Env.LOCAL.baseUrl)
        assertTrue(Drarorix.buildVastUrl("demo").startsWith("${stub.baseUrl}/vast/demo?"))
        assertEquals(R.id.envLocal, Harness.launch(app).requireViewById<RadioGroup>(R.id.envGroup).checkedRadioButtonId)
    }

    @Test
    fun inputsAreSavedAndBadOnesSendNothing() {
        val activity = Harness.launch(Harness.startApp())
        // "12a" is not a number, so both zone-based buttons log a refusal instead of requesting. A
        // token of only a space counts as empty, so outstream sends nothing either.
        activity.requireViewById<EditText>(R.id.zoneIdInput).setText("12a")
        activity.requireViewById<View>(R.id.btnLoadBanner).performClick()
        activity.requireViewById<View>(R.id.btnInterstitial).performClick()
        activity.requireViewById<EditText>(R.id.vastTokenInput).setText(" ")
        activity.requireViewById<View>(R.id.btnOutstream).performClick()
        Harness.idle(300)
        assertTrue(logged("zone id \"12a\" is not a number: nothing sent"))
        assertTrue(logged("VAST token is empty: nothing sent"))
        assertTrue(stub.requests.isEmpty())
        // The rejected value is still saved, and a newly launched activity puts it back into the
        // input.
        assertEquals("12a", TestConfig.zoneId)
        assertEquals("12a", Harness.launch(activity.application as TestApplication)
            .requireViewById<EditText>(R.id.zoneIdInput).text.toString())
    }
}
