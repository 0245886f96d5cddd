/*
 * Converts the given object, such as a decoded map, into a typed post list and a single post.
 */
package co.alvelia.android.model

import com.google.gson.Gson

class PostData() {
    var list: List<Post>? = null
    var post: Post? = null

    constructor(map: Any) : this() {
        val gson = Gson()
        // The object goes through a JSON tree so that Gson maps its matching keys onto PostData's
        // list and post fields.
        val data = gson.fromJson(gson.toJsonTree(map), PostData::class.java)
        list = data.list
        post = data.post
    }
}
