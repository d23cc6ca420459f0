package app.ad.model

import java.util.ArrayList

/**
 * A tier of ad configs with a limit; every field can be reassigned.
 */
class AdConfigGroup(
    var tier: Int,
    var limit: Int,
    var adConfigs: ArrayList<AdConfig>
)
