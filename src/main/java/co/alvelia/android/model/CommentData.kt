/*
 * Holds a comment list plus one comment and one reply.
 */
package co.alvelia.android.model

import com.google.gson.Gson

class CommentData {

    var list: MutableList<Comment>? = null
    var comment: Comment? = null
    var reply: Comment? = null

    constructor()

    /**
     * Turns a loose object such as a map into a Gson JSON tree, parses it as CommentData and
     * copies the three fields across.
     */
    constructor(map: Any) {

        val gson = Gson()
        val result: CommentData = gson.fromJson(gson.toJsonTree(map), CommentData::class.java)

        list = result.list
        comment = result.comment
        reply = result.reply
    }
}
