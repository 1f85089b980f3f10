/*
 * Application subclass that publishes itself as a process-wide singleton, migrates old settings,
 * and then ties logging and crash collection to the tracking preference. onCreate runs these steps
 * in a fixed order, and both setupLogging and setupCrashReporting read the same tracking flag,
 * which defaults to true. With tracking on, Timber messages at INFO and above go to Crashlytics.
 * With it off, Timber only writes to logcat and Crashlytics collection is disabled.
 */
package com.stealthcopter.nexusrevamped

import android.app.Application
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.google.firebase.ktx.Firebase
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevampedpro.R
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        // Assigned before anything else so that App.get() already returns this instance for
        // everything that runs later in onCreate.
        instance = this

        super.onCreate()

        val settings = Settings()

        // 1.x settings (e.g. its Tracking choice) are migrated before logging reads them.
        settings.migratePreference()
        setupLogging()
        setupCrashReporting()
    }

    private fun setupLogging() {
        // A missing preference counts as opted in, because the default passed here is true.
        val trackingPref = Settings().getBool(R.string.pref_tracking, true)

        if (trackingPref) {
            // Set crash reporting keys
            setCrashlyticsKeys()

            Timber.plant(CrashReportingTree())
        } else {
            Timber.plant(Timber.DebugTree())
        }
    }

    private fun setCrashlyticsKeys() {
        // Any exception from setting the keys is swallowed, so a failure here still lets the
        // crash-reporting tree be planted.
        try {
            Firebase.crashlytics.setCustomKeys {
                key("debug", false)
                key("market", "google")
                key("locale", resources.configuration.locale.displayName)
            }
        } catch (ignored: Exception) {
        }
    }

    private fun setupCrashReporting() {
        val settings = Settings()
        val trackingPref = settings.getBool(R.string.pref_tracking, true)
        // Uses the same flag as setupLogging, so turning tracking off both stops Timber forwarding
        // and disables collection.
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(trackingPref)
    }

    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // VERBOSE and DEBUG are dropped and the tag is ignored. The remaining messages become
            // Crashlytics log lines, and an attached throwable is also recorded as a non-fatal
            // exception.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            Firebase.crashlytics.log(message)

            t?.also {
                Firebase.crashlytics.recordException(it)
            }

        }
    }

    companion object {
        /**
         * Calling get() before onCreate has assigned this throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: App

        fun get() : App {
            return instance
        }
    }

}
