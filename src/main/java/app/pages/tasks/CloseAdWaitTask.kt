/*
 * Suspends until the CloseToMainAdverSpace preload finishes; a null job returns at once.
 */
package app.pages.tasks

import ad.manager.AdManager
import app.ad.model.AdSpace

/**
 * 预加载返回主页的广告并等待其完成。
 */
internal class CloseAdWaitTask {
    suspend operator fun invoke() {
        AdManager.preload(AdSpace.CloseToMainAdverSpace)?.join()
    }
}
