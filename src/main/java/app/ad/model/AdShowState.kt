/*
 * Lists an ad's show states; only show is not terminal.
 */
package app.ad.model

enum class AdShowState(val terminal: Boolean) {
    show(false),
    closed(true),
    normal(true),
    failed(true)
}
