/*
 * Mutable chat record with every field nullable except isGroup; users maps keys to ChatUser
 * entries carrying per-member flags, image URL and name.
 */
package co.alvelia.android.model

class Chat {

    var uid: String? = null
    var title: String? = null
    var imageUrl: String? = null
    var room: String? = null
    var readBy: Map<String, Boolean>? = null
    var peopleCount: Int? = null
    var lastActive: String? = null
    var lastMessage: String? = null
    var users: Map<String, ChatUser>? = null
    @JvmField
    var isGroup: Boolean = false

    class ChatUser {

        @JvmField
        var isAdmin: Boolean = false
        @JvmField
        var isBlock: Boolean = false
        @JvmField
        var isRead: Boolean = false

        var imageUrl: String = ""
        var name: String = ""
    }
}
