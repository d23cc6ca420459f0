/*
 * A serializable record of whether a connection succeeded and how long it took, as text.
 */
package app.model

import java.io.Serializable

class ConnectionState(val success: Boolean, val duration: String) : Serializable
