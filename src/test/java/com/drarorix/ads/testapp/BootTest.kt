package com.drarorix.ads.testapp

import org.robolectric.RuntimeEnvironment
import com.drarorix.ads.Drarorix
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootTest {
    @Test
    fun applicationFromTheManifestInitializesTheSdk() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TestApplication)
        assertTrue(Drarorix.isInitialized)
    }
}
