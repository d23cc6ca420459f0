/*
 * Holds one process-wide mutable flag, enabled, which starts false.
 */
package ad.manager

object AdSwitch {
    var enabled = false
}
