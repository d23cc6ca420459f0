/*
 * Routes messages to Android's log at info level under the tag MLogs.
 */
package app.util

import android.util.Log

/**
 * The project's logger: every message goes to the log under one tag.
 */
object MLogs {
    fun i(msg: String) {
        Log.i("MLogs", msg)
    }
}
