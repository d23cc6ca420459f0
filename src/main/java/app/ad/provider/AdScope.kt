/*
 * Supplies one shared coroutine scope that runs its work on the main dispatcher.
 */
package app.ad.provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

object AdScope {
    val scope = CoroutineScope(Job() + Dispatchers.Main)
}
