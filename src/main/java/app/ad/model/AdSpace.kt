/*
 * Names each ad space, each with a reassignable coroutine job slot.
 */
package app.ad.model

import kotlinx.coroutines.Job

enum class AdSpace(var job: Job? =null) {
    BootPageAdverSpace(),
    VpnResultAdverSpace(),
    MainPageAdverSpace(),

    CloseToMainAdverSpace(),
    ConnectAdverSpace()

    ;
}
