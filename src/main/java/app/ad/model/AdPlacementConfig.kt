/*
 * Holds overall show and click caps plus one optional config group per ad space.
 */
package app.ad.model

class AdPlacementConfig(
    var showNum: Int = 0,
    var clickNum: Int = 0,
    var bootGroup: AdConfigGroup? = null,
    var vpnGroup: AdConfigGroup? = null,
    var mainGroup: AdConfigGroup? = null,
    var closeGroup: AdConfigGroup? = null,
    var connectGroup: AdConfigGroup? = null

)
