/*
 * Holds request header values as mutable globals. Before they are set, requests carry an empty
 * head header.
 */
package com.app.main.network.header

/**
 * Request header values, set once at app start; headString goes out with every backend request.
 */
object NetworkInfo {
    var countryCode = ""
    var versionName = ""
    var headString = ""
}
