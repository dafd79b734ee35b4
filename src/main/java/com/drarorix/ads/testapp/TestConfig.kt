package com.drarorix.ads.testapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Test app settings kept in SharedPreferences so they survive process restarts.
 *
 * `pendingEnv` is the persisted environment; `activeEnv` is the environment applied
 * for the current process via `activateForThisProcess()`.
 */
object TestConfig {
    enum class Env(val baseUrl: String) {
        PROD("https://tracker.example"),
        // The system property drarorix.localUrl points LOCAL at another machine (the build: this one).
        LOCAL(System.getProperty("drarorix.localUrl") ?: "http://10.0.2.2:8005")
    }

    private const val PREFS_NAME = "drarorix_testapp"
    private const val KEY_ZONE_ID = "zone_id"
    private const val KEY_VAST_TOKEN = "vast_token"
    private const val KEY_ENV = "env"

    /**
     * Set only by init(); pendingEnv, zoneId and vastToken throw
     * UninitializedPropertyAccessException if read earlier.
     */
    private lateinit var prefs: SharedPreferences

    /** Env applied for the current process. */
    var activeEnv: Env = Env.PROD
        private set

    /** Persisted env, applied on the next process start. */
    var pendingEnv: Env
        get() = Env.valueOf(prefs.getString(KEY_ENV, Env.PROD.name) ?: Env.PROD.name)
        set(value) = prefs.edit().putString(KEY_ENV, value.name).apply()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Called by TestApplication.onCreate at process start. Does NOT call initialize. */
    internal fun activateForThisProcess(env: Env) {
        activeEnv = env
    }

    var zoneId: String
        get() = prefs.getString(KEY_ZONE_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_ZONE_ID, value).apply()

    var vastToken: String
        get() = prefs.getString(KEY_VAST_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_VAST_TOKEN, value).apply()
}
