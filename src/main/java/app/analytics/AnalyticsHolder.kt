/*
 * Holds one process-wide, nullable Firebase Analytics instance for shared use.
 */
package app.analytics

import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsHolder {
    @JvmField
    var firebaseAnalytics: FirebaseAnalytics? = null
}
