package co.alvelia.android.model

/**
 * A booked class. Filled both by Firestore and by Gson; isGroup is a plain field so both read
 * the key "isGroup". users is keyed by uid.
 */
class Schedule {

    var id: String? = null
    var room: String? = null
    var tutorId: String? = null
    var tutor: User? = null
    var users: Map<String, User>? = null
    @JvmField
    var isGroup: Boolean? = false
    var title: String? = null
    var imageUrl: String? = null
    var price: Int? = null
    var startDate: String? = null
    var endDate: String? = null
}
