/*
 * Callback that waits for the loading page to resume, opens MainActivity unless
 * LoadingPage.wasDestroyed is set, and then finishes the page either way.
 */
package app.pages.tasks

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.fenvetor.vpn.fast.pages.LoadingPage
import com.fenvetor.vpn.fast.pages.MainActivity

internal class LifecycleLaunchAction(private val host: LoadingAdAction) : () -> Unit {
    override fun invoke() {
        with(host.pageScope.page) {
            // launchWhenResumed suspends until the page is RESUMED, so a callback fired while
            // paused waits.
            lifecycleScope.launchWhenResumed {
                with(host.pageScope.page) {
                    if (!LoadingPage.wasDestroyed) {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                    finish()
                }
            }
        }
    }

}
