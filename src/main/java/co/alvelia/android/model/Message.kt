package co.alvelia.android.model

/**
 * One chat message under messages/<chatId>. A schedule message carries the schedule fields
 * (startDate, endDate, price, group, days, totalClass, isClosed) flat on the message itself.
 */
class Message {

    var type: String? = null
    var detail: String? = null
    var imageUrl: String? = null
    var timeCreate: String? = null
    var user: User? = null
    var readBy: Map<String, Boolean>? = null
    var peopleCount: Int? = null
    var price: Int? = null
    var startDate: String? = null
    var endDate: String? = null
    var group: Boolean = false
    var days: List<String> = ArrayList()
    var totalClass: Int = 0
    @JvmField
    var isClosed: Boolean = false

    companion object {
        const val TYPE_TEXT = "text"
        const val TYPE_IMAGE = "image"
        const val TYPE_SCHEDULE = "schedule"
    }
}
