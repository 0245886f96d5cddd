package co.alvelia.android.model

/**
 * Reply of a callable function, read from the map it returns:
 * {success: Boolean, error: {message: String}, data: {...}}. A missing success counts as false,
 * and data is kept as the map it came in, untouched.
 */
class Response(map: Any) {

    var success: Boolean = false
    var error: Error? = null
    var data: Map<String, Any?>? = null

    class Error {
        var message: String? = null
    }

    init {
        val reply = map as? Map<*, *>
        success = reply?.get("success") == true
        (reply?.get("error") as? Map<*, *>)?.let { e ->
            error = Error().also { it.message = e["message"] as? String }
        }
        @Suppress("UNCHECKED_CAST")
        data = reply?.get("data") as? Map<String, Any?>
    }
}
