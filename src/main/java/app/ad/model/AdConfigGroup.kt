package app.ad.model

import java.util.ArrayList

/**
 * A space's ad configs with its own show and click caps; every field can be reassigned.
 */
class AdConfigGroup(
    var showNum: Int,
    var clickNum: Int,
    var adConfigs: ArrayList<AdConfig>
)
