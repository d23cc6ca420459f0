/*
 * Shows a progress bar that fills toward 1000 over 15 seconds while a LoadingStartJob runs in the
 * view model scope, then finishes the page. When the view model's loaded flag turns true, the slow
 * fill is replaced by a 400 ms fill to 1000, after which LoadingAdAction runs instead. The
 * companion flag wasDestroyed is shared by every instance: onDestroy sets it, and on later
 * creations it picks the analytics event and stops the slow path from opening MainActivity.
 * onDestroy also cancels any running animation.
 */
package com.fenvetor.vpn.fast.pages

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import ad.manager.AdManager
import app.ad.model.AdSpace
import app.analytics.AnalyticsHolder
import app.pages.tasks.LoadingAdAction
import app.viewmodel.LoadingStartJob
import app.viewmodel.LoadingViewModel

import com.fenvetor.vpn.fast.R

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import java.util.HashMap

/**
 * loading page shown before the main page
 */
class LoadingPage : AppCompatActivity() {

    lateinit var viewModel: LoadingViewModel
    var startTimeMillis: Long = 0

    var progressAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_loading)
        // wasDestroyed stays false until some LoadingPage has been destroyed in this process, so
        // "open_co" marks a first open and "open_ho" a later one.
        if (!wasDestroyed) {
            AnalyticsHolder.firebaseAnalytics?.logEvent("open_co", null)
        } else {
            AnalyticsHolder.firebaseAnalytics?.logEvent("open_ho", null)
        }
        startTimeMillis = System.currentTimeMillis()
        viewModel = ViewModelProvider(this).get(LoadingViewModel::class.java)

        // animation for progress bar
        animateProgress(1000, 15000) {
            // Runs when the 15 second fill completes uncancelled, or at once if the bar is already
            // at 1000. On a later page only finish() runs, with no MainActivity start.
            if (!wasDestroyed) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
        // Read here, so the job gets the value as of this creation, not one changed later by
        // onDestroy.
        val startedBefore = wasDestroyed
        // loaded is set false before the start job launches.
        viewModel.loaded.value = false
        // viewModelScope outlives a configuration change of this activity, so the job is not
        // cancelled with it.
        viewModel.viewModelScope.launch { LoadingStartJob(viewModel, startedBefore).run(this) }
        AdManager.preload(AdSpace.ConnectAdverSpace)
        AdManager.preload(AdSpace.VpnResultAdverSpace)
        AdManager.preload(AdSpace.MainPageAdverSpace)

        // finish the progress quickly once loading is done
        viewModel.loaded.observe(this, Observer<Boolean> { loaded ->
            if (loaded) {
                // This cancels the 15 second fill, so its action is skipped, and animates from the
                // current progress to 1000 in 400 ms. For example, at progress 300 the remaining
                // 700 fill in 400 ms.
                animateProgress(1000, 400L, LoadingAdAction(LoadingPageScope(this)))
            }
        })
    }

    /**
     * animation for progress bar and run task after it
     */
    fun animateProgress(
        from: Int,
        duration: Long,
        action: (() -> Unit)
    ) {
        val progressBar = findViewCached<ProgressBar>(R.id.loadingPro)
        // Already at or past the target, so the action runs immediately with no animation.
        if (progressBar.progress >= from) {
            action.invoke()
            return
        }
        // cancel() fires onAnimationCancel and then onAnimationEnd on the old listener, and its
        // isCanceled flag keeps the old action from running.
        progressAnimator?.cancel()
        progressAnimator = ValueAnimator.ofInt(
            findViewCached<ProgressBar>(R.id.loadingPro).progress,
            from
        )
        progressAnimator!!.duration = duration
        progressAnimator!!.addUpdateListener { animation ->
            val progressBar = findViewCached<ProgressBar>(R.id.loadingPro)
            progressBar.progress = animation.animatedValue as Int
        }
        progressAnimator!!.addListener(object : Animator.AnimatorListener {
            // Each animator gets its own listener and flag, so cancelling one never blocks a later
            // animator's action.
            private var isCanceled = false

            override fun onAnimationStart(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                if (!isCanceled) {
                    action.invoke()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                isCanceled = true
            }

            override fun onAnimationRepeat(animation: Animator?) {}
        })
        progressAnimator!!.interpolator = LinearInterpolator()
        progressAnimator!!.start()
    }

    override fun onBackPressed() {
        // back press is ignored on this page
    }

    override fun onDestroy() {
        wasDestroyed = true
        // A running progress animation would otherwise run its action on this destroyed page.
        progressAnimator?.cancel()
        super.onDestroy()
    }

    var viewCache: HashMap<Int, View?>? = null

    /**
     * The map is created on first use. A null from findViewById is stored but looked up again next
     * time. The cast is unchecked, so a wrong T fails where the caller uses the view.
     */
    fun <T : View> findViewCached(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!!.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache!!.put(id, view)
        }
        return view as T
    }

    class LoadingPageScope(val page: LoadingPage)

    companion object {
        /**
         * Nothing here sets it back to false, so after any LoadingPage is destroyed, every later
         * one takes the "open_ho" path.
         */
        var wasDestroyed = false
    }
}
