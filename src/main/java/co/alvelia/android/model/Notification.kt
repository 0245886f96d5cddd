package co.alvelia.android.model

/**
 * One notification log entry, filled by Gson, so the names are the JSON keys. timestampCreate
 * and action are the paging cursor of the next page.
 */
class Notification {

    var id: String? = null
    var type: String? = null
    var action: String? = null
    var detail: String? = null
    var imageUrl: String? = null
    var read: Boolean = false
    var timestampCreate: String? = null
}
