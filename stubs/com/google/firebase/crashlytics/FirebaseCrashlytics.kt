// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), which no
// registry here serves. No crash-report service is rebuilt: this keeps what it is given (the collection
// flag, custom keys, breadcrumb messages and recorded throwables) in memory and writes it to Logcat,
// so the app's choice of logging tree and collection can be seen.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /** The last value given to setCrashlyticsCollectionEnabled; null until it is called. */
    @Volatile
    var collectionEnabled: Boolean? = null
        private set

    private val keys = LinkedHashMap<String, Any>()
    private val logs = ArrayList<String>()
    private val exceptions = ArrayList<Throwable>()

    /** Custom keys set so far, in the order they were first set. */
    val customKeys: Map<String, Any>
        get() = synchronized(this) { LinkedHashMap(keys) }

    /** Breadcrumb messages, oldest first; only the last [MAX_KEPT] are kept. */
    val breadcrumbs: List<String>
        get() = synchronized(this) { ArrayList(logs) }

    /** Throwables recorded as non-fatal, oldest first; only the last [MAX_KEPT] are kept. */
    val recordedExceptions: List<Throwable>
        get() = synchronized(this) { ArrayList(exceptions) }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i(TAG, "collection enabled: $enabled")
    }

    fun setCustomKey(key: String, value: Any) {
        synchronized(this) { keys[key] = value }
        Log.i(TAG, "key $key = $value")
    }

    fun log(message: String) {
        synchronized(this) { keep(logs, message) }
        Log.i(TAG, "log: $message")
    }

    fun recordException(throwable: Throwable) {
        synchronized(this) { keep(exceptions, throwable) }
        Log.w(TAG, "non-fatal recorded", throwable)
    }

    private fun <T> keep(list: MutableList<T>, item: T) {
        list.add(item)
        if (list.size > MAX_KEPT) list.removeAt(0)
    }

    companion object {
        private const val TAG = "Crashlytics(stand-in)"
        const val MAX_KEPT = 64

        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
