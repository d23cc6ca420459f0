package app.ad.model

/**
 * Counts start at zero and each space's group is null until assigned.
 */
class AdPlacementConfig(
    var loadCount: Int = 0,
    var showLimit: Int = 0,
    var bootGroup: AdConfigGroup? = null,
    var vpnGroup: AdConfigGroup? = null,
    var mainGroup: AdConfigGroup? = null,
    var closeGroup: AdConfigGroup? = null,
    var connectGroup: AdConfigGroup? = null

)
