/*
 * Sends the connected beat on a repeating schedule until the calling coroutine is cancelled.
 */
package app.viewmodel

import app.AppUtils
import kotlinx.coroutines.delay

/**
 * The beat while connected: CloseBeatJob's post with "s" = "on", sent at once and then every 60 s
 * until the job is cancelled.
 */
class BeatLoop {
    suspend fun run() {
        // The version name's parts fill g, p and f, as for CloseBeatJob.
        val values = AppUtils.dottedValue().split(".")
        while (true) {
            CloseBeatJob(values, "on").run()
            // The period is 60 s plus the time each post takes, because the delay starts only
            // after the post resumes. Cancellation ends the loop during the delay.
            delay(60_000)
        }
    }
}
