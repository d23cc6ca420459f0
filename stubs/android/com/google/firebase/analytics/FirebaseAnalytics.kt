// Stand-in for Firebase Analytics (an analytics service, not rebuilt): events and properties go to the log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    /**
     * Only logs locally; the library uploads events.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    private companion object {
        const val TAG = "FirebaseAnalytics"
    }
}
