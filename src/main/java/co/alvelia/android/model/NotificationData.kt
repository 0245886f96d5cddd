package co.alvelia.android.model

import com.google.gson.Gson

class NotificationData() {

    var list: List<Notification>? = null

    // Maps an untyped object onto this class through a Gson JSON tree
    constructor(map: Any) : this() {
        val gson = Gson()
        val jsonElement = gson.toJsonTree(map)
        // Only list is kept. A missing or null "list" entry leaves it null.
        list = gson.fromJson(jsonElement, NotificationData::class.java).list
    }
}
