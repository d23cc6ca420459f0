/*
 * Holds a decoded backend answer. Only code 200 counts as success, so 201 or -1 do not.
 */
package app.network.response

/**
 * The backend's envelope; data is a JSON text. A failed call gets code -1.
 */
class ApiResponse(val code: Int = -1, val data: String = "", val canUse: String = "") {
    val isSuccessful: Boolean get() = code == 200
}
