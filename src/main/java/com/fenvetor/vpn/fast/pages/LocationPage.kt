/*
 * Shows the IpInfo entries from CommonData in a two-column grid and returns the picked entry under
 * "REUSLT_IPINFO" with RESULT_OK. The intent's initial IpInfo and each item tap both go through
 * applySelection. applySelection rewrites the entries' selected flags, which the adapter also
 * reads. A tap that changes the selection while the VPN is Connected closes the page at once.
 * Otherwise the user leaves by back, which goes through handleBack and may show a cached ad first.
 */
package com.fenvetor.vpn.fast.pages

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vpn.core.state.VpnStatus

import ad.manager.AdManager
import app.ad.base.Ad
import app.ad.base.BaseAd
import app.ad.callback.AdListener
import app.ad.model.AdSpace
import app.analytics.AnalyticsHolder
import app.ui.iplist.IpListAdapter
import app.dataprovider.CommonData
import app.model.IpInfo
import app.pages.tasks.CloseAdWaitTask
import app.pages.tasks.LocationLoadTask
import app.pages.tasks.LocationRetryClickListener

import com.fenvetor.vpn.fast.R

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import java.util.HashMap
import java.util.Locale

/**
 * switch ip
 */
class LocationPage : AppCompatActivity(), IpListAdapter.OnIpSelectedListener {

    /**
     * Read once when the page is built. Selection flags are changed on the entries of this list,
     * and the adapter is given the same list.
     */
    var ipInfoList = CommonData.ipInfoList
    var selectedIpInfo: IpInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_location)
        // lifecycleScope cancels the task when the page is destroyed.
        lifecycleScope.launch { CloseAdWaitTask()() }

        // The list is fetched only when it is empty.
        if (ipInfoList.isEmpty())
            lifecycleScope.launch { LocationLoadTask(this@LocationPage)() }
        // This is null when the caller passed no "ipInfo" extra. In that case every entry is
        // unselected and selectedIpInfo stays null, so the result extra is null unless the user
        // taps an item.
        val initialIpInfo = intent.getSerializableExtra("ipInfo") as IpInfo?
        selectedIpInfo = initialIpInfo
        if (initialIpInfo == null) {
            for (ipInfo in ipInfoList) {
                ipInfo.selected = false
            }
        } else {
            // This runs before the adapter is attached, so its notifyDataSetChanged call is
            // skipped. The grid picks up the flags when it is built below.
            applySelection(initialIpInfo)
        }

        val locationRecyclerView = findViewCached<RecyclerView>(R.id.locationRecyclerView)
        val layoutManager = GridLayoutManager(this, 2).apply {
            orientation = RecyclerView.VERTICAL
        }
        locationRecyclerView.layoutManager = layoutManager
        val adapter = IpListAdapter(ipInfoList, this@LocationPage)
        adapter.clickListener = this
        locationRecyclerView.adapter = adapter
        findViewCached<ImageView>(R.id.closeIcon).setOnClickListener(LocationRetryClickListener(this))

        AnalyticsHolder.firebaseAnalytics?.logEvent("n_page", null)
    }

    /**
     * default back btn press
     */
    override fun onBackPressed() {
        handleBack()
    }

    fun handleBack() {
        val bundle = Bundle()
        bundle.putString("canShow", "n_page")
        AnalyticsHolder.firebaseAnalytics?.logEvent("f_back", bundle)
        // A cached ad is only tried while the page is resumed. In any other state, or when no ad
        // is cached, the page closes straight away.
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            val ad: Ad? = AdManager.takeCachedAd(AdSpace.CloseToMainAdverSpace)
            if (ad == null) {
                finishWithSelection()
            } else {
                if (ad is BaseAd) {
                    // canShowTag can only be set on BaseAd instances. Other Ad types are shown
                    // without it.
                    ad.canShowTag = "f_back"
                }
                // The page closes on adFailedShow or adShow. adClick and adClose do nothing.
                ad.show(object : AdListener {
                    override fun adFailedShow() {
                        finishWithSelection()
                    }

                    override fun adClick() {

                    }

                    override fun adShow() {
                        finishWithSelection()
                    }

                    override fun adClose() {
                    }
                })
            }
        } else {
            finishWithSelection()
        }
    }

    /**
     * save selection
     */
    fun finishWithSelection() {
        val intent = Intent()
        // Callers must read this exact key. The value may be null.
        intent.putExtra("REUSLT_IPINFO", selectedIpInfo)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * set selected
     */
    fun applySelection(ipInfo: IpInfo): Boolean {
        val current = selectedIpInfo
        // This returns false, meaning no change, when the tapped entry is already flagged and has
        // the same country as the current choice.
        if (current != null && current.isSameCountry(ipInfo) && ipInfo.selected) {
            return false
        }

        for (info in ipInfoList) {
            // Each flag becomes whether that entry matches the tapped country. If several match,
            // the last one in list order becomes selectedIpInfo. If none match, all flags clear
            // and selectedIpInfo keeps its old value.
            info.selected = info.isSameCountry(ipInfo)
            if (info.selected) {
                selectedIpInfo = info
            }
        }
        val targetView = findViewCached<RecyclerView>(R.id.locationRecyclerView)
        val adapter = targetView.adapter
        if (adapter != null) {
            // The whole grid is rebound to show the new flags.
            adapter.notifyDataSetChanged()
        }
        return true
    }

    override fun onItemSelected(ipInfo: IpInfo) {
        val bundle = Bundle()
        bundle.putString("canShow", "n_page")
        // The country code is lowercased with the default locale, so "US" is logged as "us".
        bundle.putString("canUse", ipInfo.countryCode.lowercase(Locale.getDefault()))
        AnalyticsHolder.firebaseAnalytics?.logEvent("used_start_total", bundle)
        val clickBundle = Bundle()
        clickBundle.putString("canUse", ipInfo.countryCode.lowercase(Locale.getDefault()))
        AnalyticsHolder.firebaseAnalytics?.logEvent("n_click", clickBundle)

        val changed = applySelection(ipInfo)
        // Closing on tap needs both a real selection change and a Connected VPN. Otherwise the
        // page stays open and the choice is returned later on back.
        if (changed) {
            if (CommonData.connectionState == VpnStatus.Connected) {
                finishWithSelection()
            }
        }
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

}
