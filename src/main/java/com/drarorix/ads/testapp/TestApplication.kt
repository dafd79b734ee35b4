/*
 * Loads the saved environment at process start, marks it active and initializes the SDK with its
 * base URL, sending SDK debug lines to EventLog.
 */
package com.drarorix.ads.testapp

import android.app.Application
import com.drarorix.ads.Drarorix
import com.drarorix.ads.DrarorixConfig

class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first because pendingEnv reads prefs.
        TestConfig.init(this)
        val env = TestConfig.pendingEnv
        TestConfig.activateForThisProcess(env)
        Drarorix.initialize(
            this,
            DrarorixConfig(
                appName = "Drarorix SDK Test",
                baseUrl = env.baseUrl,
                debugListener = { line -> EventLog.append(line) }
            )
        )
    }
}
