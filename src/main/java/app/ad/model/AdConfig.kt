/*
 * Holds one ad source's settings: id, grade, network type, ad format and load time.
 */
package app.ad.model

class AdConfig(
    id: String,
    val grade: Int,
    val type: String,
    val adType: String,
    val loadTime: Int
) {

    val adId = id
    override fun toString(): String {
        return "id: $adId grade: $grade type: $type adType: $adType loadTime: $loadTime"
    }
}
