// Stand-in for the app's own server, callable "content" (see Backend.kt): posts, comments and
// replies in Firestore "posts" and "comments" (a reply is a comment with commentId = its parent),
// reactions, favourites, hidden users, and the notification log.
package co.alvelia.server

object ContentQueues {
    val queues: Map<String, (Req) -> Any?> = mapOf(
            "setPost" to ::setPost, "getOnePost" to ::getOnePost, "contentFeed" to ::feed, "getContentByTag" to ::byTag,
            "favoriteFeed" to ::favoriteFeed, "getProfilePosts" to ::profilePosts, "setCommentPost" to ::setComment,
            "getCommentPost" to ::comments, "setReplyPost" to ::setReply, "getReplyPost" to ::replies,
            "deletePost" to ::deletePost, "deleteCommentPost" to ::deleteComment, "deleteReplyPost" to ::deleteReply,
            "getNotificationLog" to ::notifications)

    private const val REPLIES = 5
    private val TAG = Regex("#([\\p{L}\\p{M}\\p{N}_]+)")

    private fun tags(text: String) = ArrayList(TAG.findAll(text).map { it.groupValues[1].lowercase() }.distinct().toList())
    private fun ts(d: Doc) = d.m.n("timestampCreate")

    private fun image(m: Map<String, Any?>) = HashMap<String, Any?>().apply {
        put("url", m.str("url") ?: "")
        m["width"]?.let { put("width", num(it)) }
        m["height"]?.let { put("height", num(it)) }
        m["ratio"]?.let { put("ratio", (it as? Number)?.toDouble()) }
    }

    private fun live(path: String, what: String) = Db.get(path)?.takeUnless { it.b("delete") } ?: throw Fail("$what not found")

    private fun stats(d: Map<String, Any?>) = d.o("stats").apply {
        listOf("like", "dislike", "favorite", "comment", "reply").forEach { put(it, d.o("stats").n(it)) }
    }

    /** A post as the Post model reads it, with the viewer's reaction and favourite. */
    private fun postOut(id: String, p: Map<String, Any?>, viewer: String) = hashMapOf(
            "id" to id, "user" to p.o("user"), "detail" to (p.str("detail") ?: ""), "images" to p.l("images"),
            "stats" to stats(p), "timestampCreate" to p.n("timestampCreate"), "postAt" to Clock.iso(p.n("timestampCreate")),
            "reaction" to (p.o("reactions").str(viewer) ?: ""), "favorite" to p.o("favorites").containsKey(viewer),
            "delete" to p.b("delete"), "pin" to p.b("pin"), "type" to "post", "showImage" to p.l("images").isNotEmpty())

    private fun commentOut(d: Doc, viewer: String) = hashMapOf(
            "id" to d.id, "commentId" to d.m.str("commentId"), "reply" to (d.m.str("commentId") != null), "user" to d.m.o("user"),
            "detail" to (d.m.str("detail") ?: ""), "image" to image(d.m.o("image")), "stats" to stats(d.m),
            "timestampCreate" to ts(d), "reaction" to (d.m.o("reactions").str(viewer) ?: ""),
            "favorite" to d.m.o("favorites").containsKey(viewer), "delete" to d.m.b("delete"), "showSeeMoreReply" to false)

    private fun hidden(me: String, req: Req) =
            Db.list("users/$me/hiddenUsers").map { it.id }.toSet() + req.list("blacklist").map { it.toString() }

    private fun posts() = Db.list("posts").filter { !it.m.b("delete") }

    private fun page(list: List<Doc>, me: String) = hashMapOf("list" to ArrayList(list.take(PAGE).map { postOut(it.id, it.m, me) }))

    private fun setPost(r: Req): Any? {
        val me = r.actor("user.uid")
        val detail = r.str("detail")
        if (detail.length > 280) throw Fail("Post must not be longer than 280 characters")
        val fields = hashMapOf<String, Any?>("detail" to detail, "images" to ArrayList(r.list("images").map { image(obj(it)) }),
                "tags" to tags(detail), "subjects" to ArrayList(r.list("subjects").map { it.toString() }))
        r.opt("postId")?.let { id ->
            val p = live("posts/$id", "Post")
            if (p.uid() != me) throw Fail("Permission denied")
            Db.update("posts/$id", fields)
            return hashMapOf("post" to postOut(id, p.apply { putAll(fields) }, me))
        }
        val tutorId = Db.get("users/$me")?.str("tutorId") ?: throw Fail("Only tutors can do this. Register as a tutor first.")
        if (r.opt("tutorId") != tutorId) throw Fail("Permission denied")
        val id = Db.newId("posts")
        val p = HashMap(fields).apply {
            putAll(mapOf("user" to brief(me, r.obj("user")), "tutorId" to tutorId, "timestampCreate" to Clock.now(), "delete" to false,
                    "pin" to false, "reactions" to HashMap<String, Any?>(), "favorites" to HashMap<String, Any?>(),
                    "stats" to hashMapOf("like" to 0, "dislike" to 0, "favorite" to 0, "comment" to 0)))
        }
        Db.set("posts/$id", p)
        countPosts(tutorId)
        return hashMapOf("post" to postOut(id, p, me))
    }

    private fun countPosts(tutorId: String) {
        if (Db.get("tutors/$tutorId") != null) Db.update("tutors/$tutorId", mapOf("postCount" to Db.where("posts", "tutorId", tutorId).count { !it.m.b("delete") }))
    }

    /** A deleted post comes back with delete = true, which the post screen closes on. */
    private fun getOnePost(r: Req): Any? {
        val id = r.str("postId")
        return hashMapOf("post" to postOut(id, Db.get("posts/$id") ?: throw Fail("Post not found"), r.me))
    }

    /** Newest first, without posts of hidden users; cursor = the last post's timestampCreate (or postId). */
    private fun feed(r: Req): Any? {
        val me = r.actor("userId")
        val hide = hidden(me, r)
        val subject = r.opt("subject")
        val after = r.num("lastDocTimestamp") ?: r.opt("postId")?.let { Db.get("posts/$it")?.n("timestampCreate") }
        return page(posts().filter { it.m.uid() !in hide && (subject == null || subject in it.m.l("subjects")) && (after == null || ts(it) < after) }
                .sortedByDescending { ts(it) }, me)
    }

    /** Posts whose text has the hashtag, most liked first, then newest. */
    private fun byTag(r: Req): Any? {
        val me = r.actor("userId")
        val tag = r.str("tag").removePrefix("#").lowercase()
        val hide = hidden(me, r)
        val likes = r.num("lastLikeStat")
        val after = r.num("lastDocTimestamp")
        fun like(d: Doc) = d.m.o("stats").n("like")
        return page(posts().filter { tag in tags(it.m.str("detail") ?: "") && it.m.uid() !in hide }
                .sortedWith(compareByDescending<Doc> { like(it) }.thenByDescending { ts(it) })
                .filter { after == null || like(it) < (likes ?: 0) || (like(it) == (likes ?: 0) && ts(it) < after) }, me)
    }

    /** The posts ownerId favourited, latest favourite first; cursor = the last post id. */
    private fun favoriteFeed(r: Req): Any? {
        val me = r.actor("userId")
        val owner = r.str("ownerId")
        fun at(d: Doc) = d.m.o("favorites").n(owner)
        val list = posts().filter { it.m.o("favorites").containsKey(owner) }.sortedByDescending { at(it) }
        val after = r.opt("lastId")?.let { id -> list.firstOrNull { it.id == id }?.let { at(it) } }
        return page(list.filter { after == null || at(it) < after }, me)
    }

    private fun profilePosts(r: Req): Any? {
        val me = r.actor("userId")
        val after = r.num("lastDocTimestamp")
        return page(Db.where("posts", "user.uid", r.str("ownerId")).filter { !it.m.b("delete") && (after == null || ts(it) < after) }
                .sortedByDescending { ts(it) }, me)
    }

    private fun postComments(postId: String) = Db.where("comments", "postId", postId).filter { !it.m.b("delete") }

    /** A post's comment count = its top-level comments; a comment's reply count = its replies. */
    private fun recount(postId: String, commentId: String?) {
        val all = postComments(postId)
        Db.get("posts/$postId")?.let { p -> Db.update("posts/$postId", mapOf("stats" to stats(p).apply { put("comment", all.count { it.m.str("commentId") == null }) })) }
        commentId?.let { c ->
            Db.get("comments/$c")?.let { Db.update("comments/$c", mapOf("stats" to stats(it).apply { put("reply", all.count { d -> d.m.str("commentId") == c }) })) }
        }
    }

    private fun edit(id: String, me: String, r: Req, reply: Boolean): Any? {
        val c = live("comments/$id", "Comment")
        if (c.uid() != me || (c.str("commentId") != null) != reply) throw Fail("Permission denied")
        val fields = mapOf("detail" to r.str("detail"), "image" to image(r.m.o("image")))
        Db.update("comments/$id", fields)
        return hashMapOf((if (reply) "reply" else "comment") to commentOut(Doc(id, c.apply { putAll(fields) }), me))
    }

    private fun addComment(r: Req, me: String, postId: String, parent: String?): Doc {
        val id = Db.newId("comments")
        val c = hashMapOf<String, Any?>("postId" to postId, "commentId" to parent, "toReplyId" to r.opt("toReplyId"), "user" to brief(me, r.obj("user")),
                "detail" to r.str("detail"), "image" to image(r.m.o("image")), "timestampCreate" to Clock.now(), "delete" to false,
                "reactions" to HashMap<String, Any?>(), "favorites" to HashMap<String, Any?>(),
                "stats" to hashMapOf("like" to 0, "dislike" to 0, "favorite" to 0, "reply" to 0))
        Db.set("comments/$id", c)
        recount(postId, parent)
        return Doc(id, c)
    }

    private fun setComment(r: Req): Any? {
        val me = r.actor("user.uid")
        r.opt("commentId")?.let { return edit(it, me, r, false) }
        val postId = r.str("postId")
        val p = live("posts/$postId", "Post")
        val c = addComment(r, me, postId, null)
        notifyUser(p.uid(), c.m.o("user"), "commentPost", "post", postId, "commented on your post")
        return hashMapOf("comment" to commentOut(c, me))
    }

    private fun setReply(r: Req): Any? {
        val me = r.actor("user.uid")
        r.opt("replyId")?.let { return edit(it, me, r, true) }
        val postId = r.str("postId")
        live("posts/$postId", "Post")
        val parentId = r.str("commentId")
        val parent = live("comments/$parentId", "Comment")
        if (parent.str("postId") != postId || parent.str("commentId") != null) throw Fail("Comment not found")
        val c = addComment(r, me, postId, parentId)
        val to = r.opt("toReplyId")?.let { Db.get("comments/$it")?.uid() } ?: parent.uid()
        notifyUser(to, c.m.o("user"), "replyPost", "post", postId, "replied to your comment")
        return hashMapOf("reply" to commentOut(c, me))
    }

    /**
     * Top-level comments newest first, each followed by its oldest reply; that reply row carries
     * showSeeMoreReply when more follow. Cursor = timestamp and uid of the last row (maybe a reply).
     */
    private fun comments(r: Req): Any? {
        val me = r.actor("userId")
        val all = postComments(r.str("postId"))
        val after = r.num("lastDocTimestamp")?.let { t ->
            val last = all.firstOrNull { ts(it) == t && it.m.uid() == (r.opt("lastDocUserId") ?: it.m.uid()) }
            last?.m?.str("commentId")?.let { p -> all.firstOrNull { it.id == p }?.let { ts(it) } } ?: t
        }
        val out = ArrayList<Any?>()
        for (c in all.filter { it.m.str("commentId") == null && (after == null || ts(it) < after) }.sortedByDescending { ts(it) }.take(PAGE)) {
            out.add(commentOut(c, me))
            val replies = all.filter { it.m.str("commentId") == c.id }.sortedBy { ts(it) }
            replies.firstOrNull()?.let { out.add(commentOut(it, me).apply { put("showSeeMoreReply", replies.size > 1) }) }
        }
        return hashMapOf("list" to out)
    }

    /** The replies of commentId after the given one, oldest first. */
    private fun replies(r: Req): Any? {
        val me = r.actor("userId")
        val after = r.num("lastDocTimestamp") ?: 0L
        val rest = postComments(r.str("postId")).filter { it.m.str("commentId") == r.str("commentId") && ts(it) > after }.sortedBy { ts(it) }
        val list = rest.take(REPLIES).map { commentOut(it, me) }
        list.lastOrNull()?.put("showSeeMoreReply", rest.size > REPLIES)
        return hashMapOf("list" to ArrayList(list))
    }

    private fun deletePost(r: Req): Any? {
        val me = r.actor("user.uid")
        val id = r.str("postId")
        val p = live("posts/$id", "Post")
        if (p.uid() != me) throw Fail("Permission denied")
        Db.update("posts/$id", mapOf("delete" to true))
        p.str("tutorId")?.let { countPosts(it) }
        return null
    }

    private fun deleteAny(r: Req, key: String, reply: Boolean): Any? {
        val me = r.actor("user.uid")
        val id = r.str(key)
        val c = live("comments/$id", if (reply) "Reply" else "Comment")
        val postId = c.str("postId") ?: ""
        if ((c.str("commentId") != null) != reply) throw Fail("${if (reply) "Reply" else "Comment"} not found")
        if (c.uid() != me && Db.get("posts/$postId")?.uid() != me) throw Fail("Permission denied")
        Db.update("comments/$id", mapOf("delete" to true))
        if (!reply) postComments(postId).filter { it.m.str("commentId") == id }.forEach { Db.update("comments/${it.id}", mapOf("delete" to true)) }
        recount(postId, c.str("commentId"))
        return null
    }

    private fun deleteComment(r: Req) = deleteAny(r, "commentId", false)
    private fun deleteReply(r: Req) = deleteAny(r, "replyId", true)

    /** Newest first with each entry's read state; the page read is then marked read and the badge cleared. */
    private fun notifications(r: Req): Any? {
        val me = r.actor("userId")
        val after = r.opt("lastDocTimestamp")?.let { Clock.ms(it) }
        fun at(d: Doc) = d.m.n("ts").takeIf { it > 0 } ?: Clock.ms(d.m.str("timestampCreate"))
        val list = Db.list("users/$me/notifications").sortedByDescending { at(it) }.filter { after == null || at(it) < after }.take(PAGE)
        val out = list.map { d -> hashMapOf("id" to d.m.str("id"), "type" to d.m.str("type"), "action" to (d.m.str("action") ?: ""),
                "detail" to (d.m.str("detail") ?: ""), "imageUrl" to (d.m.str("imageUrl") ?: ""), "read" to d.m.b("read"),
                "timestampCreate" to d.m.str("timestampCreate"), "to" to d.m.str("to")) }
        list.filter { !it.m.b("read") }.forEach { Db.update("users/$me/notifications/${it.id}", mapOf("read" to true)) }
        if (after == null) setBadge(me, "notification") { 0 }
        return hashMapOf("list" to ArrayList(out))
    }

    // ---- callable "server": reactions, favourites, hidden users ----

    private fun target(type: String, r: Req, idKey: String?) = when (type) {
        "post" -> "posts/${r.str(idKey ?: "postId")}"
        "comment", "reply" -> "comments/${r.str(idKey ?: if (type == "comment") "commentId" else "replyId")}"
        else -> throw Fail("Unknown type")
    }

    /** like / dislike set the caller's reaction, unlike / undislike clear it; the stats follow. */
    fun react(r: Req): Any? {
        val me = r.actor("user.uid")
        val path = target(r.str("type"), r, null)
        val d = live(path, "Content")
        val reactions = d.o("reactions")
        when (val x = r.str("reaction")) {
            "like", "dislike" -> reactions[me] = x
            "unlike", "undislike" -> if (reactions[me] == x.removePrefix("un")) reactions.remove(me)
            else -> throw Fail("Unknown reaction")
        }
        Db.update(path, mapOf("reactions" to reactions, "stats" to stats(d).apply {
            put("like", reactions.values.count { it == "like" }); put("dislike", reactions.values.count { it == "dislike" })
        }))
        return hashMapOf("reaction" to (reactions[me] ?: ""))
    }

    fun favorite(r: Req): Any? {
        val me = r.actor("user.uid")
        val path = target(r.str("type"), r, "id")
        val d = live(path, "Content")
        val favorites = d.o("favorites")
        if (r.bool("value")) favorites[me] = Clock.now() else favorites.remove(me)
        Db.update(path, mapOf("favorites" to favorites, "stats" to stats(d).apply { put("favorite", favorites.size) }))
        return hashMapOf("favorite" to favorites.containsKey(me))
    }

    /** Hides (value true) or shows again every post of blacklistId in the caller's feeds. */
    fun hideAll(r: Req): Any? {
        val me = r.actor("userId")
        val other = r.str("blacklistId")
        if (other == me) throw Fail("You cannot hide your own posts")
        if (r.bool("value")) Db.set("users/$me/hiddenUsers/$other", mapOf("value" to true, "timeCreate" to Clock.iso(Clock.now())))
        else Db.delete("users/$me/hiddenUsers/$other")
        return null
    }
}
