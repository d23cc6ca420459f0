/*
 * Maps each ad space to its loaded ads; retainValid swaps in a new Vector holding only the valid
 * ones, empty when the space had none.
 */
package app.ad.provider

import app.ad.base.Ad
import app.ad.model.AdSpace
import java.util.Vector

object AdSpaceRegistry {
    val adsBySpace = mutableMapOf<AdSpace, Vector<Ad>>()

    fun retainValid(adverSpace: AdSpace) {
        adsBySpace[adverSpace] = Vector<Ad>().apply {
            adsBySpace[adverSpace]?.forEach {
                if (it.isValid()) add(it)
            }
        }
    }
}
