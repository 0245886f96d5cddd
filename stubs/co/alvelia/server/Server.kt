// Stand-in for the app's own server, callable "server" (see Backend.kt): users, devices, chats and
// messages, classes (schedules), tutors, follows, reviews, and the pending billing requests.
package co.alvelia.server

import com.google.firebase.auth.FirebaseAuth
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID

object ServerQueues {
    val queues: Map<String, (Req) -> Any?> = mapOf(
            "setLastActive" to ::setLastActive, "setDevice" to ::setDevice, "setVerified" to ::setVerified,
            "registerUser" to ::registerUser, "updateProfile" to ::updateProfile,
            "createChatOrSendMessage" to Chats::createOrSend, "sendMessage" to Chats::send, "createGroupChat" to Chats::createGroup,
            "confirmSchedule" to Schedules::confirm, "cancelSchedule" to Schedules::cancel,
            "following" to Tutors::follow, "reviewTutor" to Tutors::review, "setTutorProfile" to Tutors::setProfile,
            "getTutorList" to Tutors::list, "setReactionPost" to ContentQueues::react, "setFavorite" to ContentQueues::favorite,
            "hideAllPosts" to ContentQueues::hideAll, "receiveMoney" to ::receiveMoney, "createShopeePayPayment" to ::shopeePay)

    private fun setLastActive(r: Req): Any? {
        val me = r.actor("uid")
        Db.get("users/$me") ?: throw Fail("User not found")
        Db.update("users/$me", mapOf("lastActive" to Clock.iso(Clock.now())))
        return null
    }

    private fun setDevice(r: Req): Any? {
        val me = r.actor("uid")
        val id = r.str("onesignalId")
        val now = Clock.iso(Clock.now())
        Db.set("devices/$id", hashMapOf("user" to me, "onesignalId" to id, "platform" to r.opt("platform"), "token" to r.opt("token"),
                "version" to r.opt("version"), "isSandbox" to (r.m["isSandbox"] == true), "isActive" to (r.m["active"] == true),
                "timeActive" to now, "timeCreate" to (Db.get("devices/$id")?.str("timeCreate") ?: now)))
        return null
    }

    /** Sets users/{uid}.verified once the Auth account's email is verified. */
    private fun setVerified(r: Req): Any? {
        val me = r.actor("userId")
        Db.get("users/$me") ?: throw Fail("User not found")
        if (FirebaseAuth.getInstance().currentUser?.isEmailVerified != true) throw Fail("Please verify your email first")
        Db.update("users/$me", mapOf("verified" to true))
        return null
    }

    private fun profileFields(u: Map<String, Any?>) = hashMapOf<String, Any?>(
            "name" to (u.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail("Missing field: name")),
            "imageUrl" to (u.str("imageUrl") ?: throw Fail("Missing field: imageUrl")),
            "birthday" to Clock.isoDate(u.str("birthday"), "MM-dd-yyyy"),
            "gender" to (u.str("gender")?.takeIf { it == "male" || it == "female" } ?: throw Fail("Missing field: gender")),
            "email" to (u.str("email")?.trim()?.lowercase()?.takeIf { it.contains('@') } ?: throw Fail("Email is not valid")),
            "phone" to (u.str("phone") ?: ""))

    private fun registerUser(r: Req): Any? {
        val me = r.actor("uid")
        if (Db.get("users/$me") != null) throw Fail("This account is already registered")
        val user = profileFields(r.m)
        user.putAll(mapOf("uid" to me, "imageFullSizeUrl" to user["imageUrl"], "description" to "", "verified" to false, "ban" to false,
                "coins" to 0, "totalCoins" to 0, "credit" to 0, "classCount" to 0, "courseCount" to 0, "score" to 0,
                "badges" to hashMapOf("message" to 0, "notification" to 0), "role" to hashMapOf("isCoach" to false, "isTutor" to false),
                "options" to hashMapOf("emailMessage" to true, "smsMessage" to true), "lastActive" to Clock.iso(Clock.now())))
        Db.set("users/$me", user)
        return hashMapOf("user" to user)
    }

    private fun updateProfile(r: Req): Any? {
        val me = r.actor("user.uid")
        val u = Db.get("users/$me") ?: throw Fail("User not found")
        val fields = profileFields(r.obj("user"))
        fields["description"] = r.obj("user").str("description")?.trim() ?: ""
        Db.update("users/$me", fields)
        // the tutor profile carries a copy of the user
        u.str("tutorId")?.let { tid ->
            val copied = fields.filterKeys { it in setOf("name", "imageUrl", "gender", "birthday") }
            Db.get("tutors/$tid")?.let { t -> Db.update("tutors/$tid", mapOf("user" to t.o("user").apply { putAll(copied) })) }
        }
        return null
    }

    /** Billing: records a pending proof-of-payment request, credits nothing. */
    private fun receiveMoney(r: Req): Any? {
        val me = r.actor("uid")
        val id = Db.newId("moneyRequests")
        Db.set("moneyRequests/$id", hashMapOf("userId" to me, "downloadURL" to r.str("downloadURL"), "phone" to r.str("phone"),
                "status" to "pending", "timeCreate" to Clock.iso(Clock.now())))
        return hashMapOf("requestId" to id, "status" to "pending")
    }

    /** Billing: records a pending payment for a listed package and answers unpaid; credits nothing. */
    private fun shopeePay(r: Req): Any? {
        val me = r.actor("userId")
        val amount = r.int("amount")
        val pack = Db.get("configs/shopeePay")?.l("list")?.map { obj(it) }?.firstOrNull { it.n("amount") == amount.toLong() }
                ?: throw Fail("This coin package is not available")
        val id = Db.newId("shopeePayPayments")
        Db.set("shopeePayPayments/$id", hashMapOf("userId" to me, "amount" to amount, "coins" to pack.n("coins"), "phone" to r.opt("phone"),
                "email" to r.opt("email"), "platform" to r.opt("platform"), "status" to "pending", "timeCreate" to Clock.iso(Clock.now())))
        return hashMapOf("paymentId" to id, "status" to "pending", "paid" to false, "app_url" to "http://127.0.0.1/shopeepay/pending/$id")
    }
}

object Chats {
    private fun chat(id: String): HashMap<String, Any?> = obj(Rt.get("chats/$id")).ifEmpty { throw Fail("Chat not found") }

    private fun create(members: Map<String, HashMap<String, Any?>>, group: Boolean, title: String, imageUrl: String): Pair<String, HashMap<String, Any?>> {
        val id = Rt.key("chats")
        val t = Clock.now()
        val chat = hashMapOf<String, Any?>("isGroup" to group, "title" to title, "imageUrl" to imageUrl, "peopleCount" to members.size,
                "room" to UUID.randomUUID().toString().replace("-", ""), "lastMessage" to "", "lastActive" to Clock.iso(t),
                "lastActiveReverse" to -t, "users" to HashMap(members.mapValues { (_, u) ->
            hashMapOf("name" to (u.str("name") ?: ""), "imageUrl" to (u.str("imageUrl") ?: ""), "isAdmin" to u.b("isAdmin"), "isBlock" to false, "isRead" to true)
        }))
        Rt.update(HashMap<String, Any?>().apply { put("chats/$id", chat); members.keys.forEach { put("newChats/$it/$id", chat) } })
        return id to chat
    }

    /** Adds a message to messages/{chatId}, updates every member's chat entry, badges and log. */
    fun post(chatId: String, chat: Map<String, Any?>, sender: Map<String, Any?>, type: String, detail: String, extra: Map<String, Any?> = emptyMap()): String {
        val users = chat.o("users")
        val from = sender.str("uid")!!
        if (!chat.b("isGroup") && users.values.any { obj(it).b("isBlock") }) throw Fail("This chat has been blocked")
        val t = Clock.now()
        val key = Rt.key("messages/$chatId")
        val up = HashMap<String, Any?>()
        up["messages/$chatId/$key"] = hashMapOf<String, Any?>("type" to type, "detail" to detail, "timeCreate" to Clock.iso(t), "user" to HashMap(sender),
                "readBy" to hashMapOf(from to true), "peopleCount" to users.size).apply { putAll(extra) }
        for (path in listOf("chats/$chatId") + users.keys.map { "newChats/$it/$chatId" }) {
            up["$path/lastMessage"] = detail
            up["$path/lastActive"] = Clock.iso(t)
            up["$path/lastActiveReverse"] = -t
            users.keys.forEach { up["$path/users/$it/isRead"] = it == from }
        }
        Rt.update(up)
        for (u in users.keys) if (u != from) {
            recountMessages(u)
            notifyUser(u, sender, "newMessage", "chat", chatId, "sent you a message: ${esc(detail.take(80))}")
        }
        return key
    }

    /** A message to the one-to-one chat with newChatUser, created if missing; an empty uid means the admin (a report). */
    fun createOrSend(r: Req): Any? {
        val me = r.actor("user.uid")
        val detail = r.str("detail")
        val other = r.obj("newChatUser")
        val to = other.str("uid")?.takeIf { it.isNotEmpty() } ?: ADMIN_UID
        if (to == me) throw Fail("You cannot send a message to yourself")
        val toUser = if (to == ADMIN_UID) hashMapOf<String, Any?>("uid" to to, "name" to "Admin", "imageUrl" to "")
        else brief(to, other).also { if (Db.get("users/$to") == null) throw Fail("User not found") }
        val sender = brief(me, r.obj("user"))
        val found = obj(Rt.get("newChats/$me")).entries.firstOrNull { (_, c) -> obj(c).let { !it.b("isGroup") && it.o("users").containsKey(to) } }
        val (chatId, chat) = if (found != null) found.key to chat(found.key) else create(mapOf(me to sender, to to toUser), false, "", "")
        post(chatId, chat, sender, "text", detail)
        return hashMapOf("chatId" to chatId)
    }

    fun send(r: Req): Any? {
        val me = r.actor("user.uid")
        val chatId = r.str("chatUid")
        val chat = chat(chatId)
        if (!chat.o("users").containsKey(me)) throw Fail("You are not a member of this chat")
        val sender = brief(me, r.obj("user"))
        val detail = r.str("detail")
        val extra = HashMap<String, Any?>()
        val type = r.str("type").lowercase()
        when (type) {
            "text" -> {}
            "image" -> extra["imageUrl"] = r.str("imageUrl")
            "schedule" -> extra.putAll(Schedules.offer(me, chat, r.obj("schedule")))
            else -> throw Fail("Unknown message type")
        }
        val key = post(chatId, chat, sender, type, detail, extra)
        if (type == "image") {
            // the chat's photos, which the photo viewer pages through
            val image = hashMapOf("url" to extra["imageUrl"], "uid" to me, "timeCreate" to Clock.iso(Clock.now()))
            Db.set("chatFiles/$chatId", hashMapOf("images" to (Db.get("chatFiles/$chatId") ?: hashMapOf()).l("images").apply { add(image) }))
        }
        return hashMapOf("chatId" to chatId, "messageId" to key)
    }

    fun createGroup(r: Req): Any? {
        val me = r.actor("user.uid")
        if (Db.get("users/$me")?.o("role")?.b("isTutor") != true) throw Fail("Only tutors can create a group chat")
        val title = r.str("title")
        val detail = r.str("detail")
        val members = LinkedHashMap<String, HashMap<String, Any?>>()
        for (uid in r.obj("users").keys - me) {
            if (Db.get("users/$uid") == null) throw Fail("User not found")
            members[uid] = brief(uid)
        }
        if (members.size !in 2..3) throw Fail("Please choose 2 or 3 students")
        val sender = brief(me, r.obj("user"))
        members[me] = HashMap(sender).apply { put("isAdmin", true) }
        val (chatId, chat) = create(members, true, title, r.opt("imageUrl") ?: "")
        post(chatId, chat, sender, "text", detail)
        return hashMapOf("chatId" to chatId)
    }
}

object Schedules {
    private val DURATIONS = listOf(15, 30, 45, 60, 90, 120, 180, 360)

    /** The flat schedule fields of a schedule message, offered by a tutor (one-to-one) or a group's admin. */
    fun offer(me: String, chat: Map<String, Any?>, s: Map<String, Any?>): Map<String, Any?> {
        val allowed = if (chat.b("isGroup")) chat.o("users").o(me).b("isAdmin") else Db.get("users/$me")?.o("role")?.b("isTutor") == true
        if (!allowed) throw Fail("Only the tutor can offer a schedule")
        val start = Clock.parse(s.str("startDate")) ?: throw Fail("Missing field: schedule.startDate")
        val duration = s.i("duration")
        val price = s.i("price")
        val group = s.b("group")
        val days = s.l("days").map { it.toString() }
        if (duration !in DURATIONS) throw Fail("Duration is not valid")
        if (price < 0 || price % 10 != 0) throw Fail("Price must be a multiple of 10")
        if (group && (days.isEmpty() || s.i("totalClass") < 2)) throw Fail("Group schedule must be at least 2 classes")
        return hashMapOf("group" to group, "days" to ArrayList(days), "startDate" to Clock.fmt(start), "duration" to duration,
                "endDate" to Clock.fmt(start.plusMinutes(duration.toLong())), "price" to price,
                "totalClass" to s.i("totalClass"), "isClosed" to false)
    }

    private fun day(t: java.time.OffsetDateTime) = t.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).lowercase()

    /** Books a schedule message: one schedules document a class, coins taken from the buyer. */
    fun confirm(r: Req): Any? {
        val me = r.actor("userId")
        val chatId = r.str("chatId")
        val messageId = r.str("messageId")
        val chat = obj(Rt.get("chats/$chatId")).ifEmpty { throw Fail("Chat not found") }
        val users = chat.o("users")
        if (!users.containsKey(me)) throw Fail("You are not a member of this chat")
        val msg = obj(Rt.get("messages/$chatId/$messageId"))
        if (msg.str("type") != "schedule") throw Fail("Schedule not found")
        if (msg.b("isClosed")) throw Fail("This schedule has already been booked")
        val tutorUid = msg.uid() ?: throw Fail("Schedule not found")
        if (tutorUid == me) throw Fail("You cannot book your own schedule")
        val tutorId = Db.where("tutors", "user.uid", tutorUid).firstOrNull()?.id ?: throw Fail("Tutor profile not found")
        val start = Clock.parse(msg.str("startDate")) ?: throw Fail("Schedule not found")
        val minutes = java.time.Duration.between(start, Clock.parse(msg.str("endDate")) ?: start).toMinutes()
        val starts = arrayListOf(start)
        if (msg.b("group") && msg.i("totalClass") > 1) {
            starts.clear()
            val days = msg.l("days").map { it.toString() }
            var d = start
            while (starts.size < msg.i("totalClass") && d.isBefore(start.plusYears(1))) {
                if (day(d) in days) starts.add(d)
                d = d.plusDays(1)
            }
        }
        val price = msg.i("price")
        val buyer = Db.get("users/$me") ?: throw Fail("User not found")
        val total = price * starts.size
        if (buyer.i("coins") < total) throw Fail("Booking failed. Please check your coins and try again.")
        Db.update("users/$me", mapOf("coins" to buyer.i("coins") - total))
        val students = HashMap<String, Any?>()
        for (uid in users.keys - tutorUid) students[uid] = brief(uid, users.o(uid))
        val group = chat.b("isGroup")
        val ids = starts.map { s ->
            Db.newId("schedules").also { id ->
                Db.set("schedules/$id", hashMapOf("room" to (chat.str("room") ?: r.opt("room")), "tutorId" to tutorId, "tutor" to brief(tutorUid),
                        "users" to students, "userIds" to ArrayList(students.keys), "isGroup" to group,
                        "title" to (if (group) chat.str("title") else ""), "imageUrl" to (if (group) chat.str("imageUrl") else ""),
                        "price" to price, "startDate" to Clock.fmt(s), "endDate" to Clock.fmt(s.plusMinutes(minutes)),
                        "status" to "waiting", "buyerId" to me, "chatId" to chatId, "messageId" to messageId, "timeCreate" to Clock.iso(Clock.now())))
            }
        }
        Rt.update(mapOf("messages/$chatId/$messageId/isClosed" to true))
        Db.get("tutors/$tutorId")?.let { t ->
            val all = Db.where("schedules", "tutorId", tutorId).flatMap { it.m.l("userIds") }.toSet()
            Db.update("tutors/$tutorId", mapOf("registerCount" to t.i("registerCount") + 1, "student" to all.size))
        }
        notifyUser(tutorUid, brief(me), "bookSchedule", "schedule", chatId, "booked your class on ${starts.first().toLocalDate()}", "tutor")
        return hashMapOf("scheduleIds" to ArrayList(ids), "coins" to buyer.i("coins") - total)
    }

    /** The tutor cancels a waiting class; the buyer gets the class's coins back. */
    fun cancel(r: Req): Any? {
        val me = r.actor("userId")
        val id = r.str("scheduleId")
        val s = Db.get("schedules/$id") ?: throw Fail("Schedule not found")
        if (s.o("tutor").str("uid") != me) throw Fail("Only the tutor can cancel this schedule")
        if (s.str("status") != "waiting") throw Fail("This schedule can no longer be cancelled")
        Db.update("schedules/$id", mapOf("status" to "cancel", "timeCancel" to Clock.iso(Clock.now())))
        s.str("buyerId")?.let { b -> Db.get("users/$b")?.let { Db.update("users/$b", mapOf("coins" to it.i("coins") + s.i("price"))) } }
        val tutor = brief(me)
        for (uid in s.l("userIds")) notifyUser(uid as? String, tutor, "cancelSchedule", "schedule", id, "cancelled the class on ${s.str("startDate")?.take(10)}")
        return null
    }

    /** Classes whose end has passed become "success", and the tutor is credited the class price. */
    fun settle() {
        val now = System.currentTimeMillis()
        for (d in Db.where("schedules", "status", "waiting")) {
            if (Clock.ms(d.m.str("endDate")).let { it == 0L || it > now }) continue
            Db.update("schedules/${d.id}", mapOf("status" to "success"))
            d.m.o("tutor").str("uid")?.let { t -> Db.get("users/$t")?.let { Db.update("users/$t", mapOf("credit" to it.i("credit") + d.m.i("price"))) } }
        }
    }
}

object Tutors {
    private val SUBJECT_FIELDS = listOf("title", "description", "videoUrl")

    /** The tutor as the Tutor model reads it, every non-null field present; user from users/{uid}. */
    fun out(id: String, t: Map<String, Any?>): HashMap<String, Any?> {
        val uid = t.uid() ?: ""
        val u = Db.get("users/$uid") ?: t.o("user")
        val cats = HashMap<String, Any?>()
        t.o("categories").forEach { (k, v) ->
            val c = obj(v)
            cats[k] = hashMapOf("id" to k, "rates" to HashMap(c.o("rates").mapValues { num(it.value) ?: 0L }))
                    .apply { SUBJECT_FIELDS.forEach { f -> put(f, c.str(f) ?: "") } }
        }
        val loc = t.o("location")
        return hashMapOf("id" to id, "categories" to cats, "subjects" to t.l("subjects"), "verifiedSubjects" to t.l("verifiedSubjects"),
                "times" to t["times"], "speaks" to t.o("speaks"), "phone" to (t.str("phone") ?: ""), "timeCreate" to t.str("timeCreate"),
                "location" to hashMapOf("countryCode" to (loc.str("countryCode") ?: ""), "country" to (loc.str("country") ?: ""),
                        "state" to loc.str("state"), "zipcode" to loc.str("zipcode")),
                "nationality" to t.o("nationality").takeIf { it.isNotEmpty() }?.let { n ->
                    hashMapOf("id" to (n.str("id") ?: ""), "name" to (n.str("name") ?: ""), "imageUrl" to (n.str("imageUrl") ?: ""))
                },
                "user" to hashMapOf("uid" to uid, "name" to u.str("name"), "imageUrl" to u.str("imageUrl"), "gender" to u.str("gender"),
                        "birthday" to u.str("birthday"), "lastActive" to u.str("lastActive"))).apply {
            listOf("banned", "approved", "available").forEach { put(it, t.b(it)) }
            listOf("follower", "student", "ratingCount", "registerCount", "responseTime", "totalScore", "reviewCount", "postCount").forEach { put(it, t.n(it)) }
        }
    }

    /** Available, approved tutors teaching the subject, filtered and sorted as sent. */
    fun list(r: Req): Any? {
        r.actor("userId")
        val subject = r.str("subject")
        val gender = r.opt("gender") ?: "all"
        val state = r.opt("state") ?: "-"
        fun minRate(t: Map<String, Any?>) = t.o("categories").o(subject).o("rates").values.mapNotNull { num(it) }.minOrNull() ?: 0L
        var list = Db.where("tutors", "available", true).filter { !it.m.b("banned") && it.m.b("approved") && minRate(it.m) > 0 }
                .map { out(it.id, it.m) }
                .filter { gender == "all" || it.o("user").str("gender") == gender }
        if (r.m["filterLocation"] == true) list = list.filter { t ->
            t.o("location").let { it.str("country") == r.opt("country") && (state == "-" || it.str("state") == state) }
        }
        list = when (r.opt("sortBy")) {
            "rateLowestFirst" -> list.sortedBy { minRate(it) }
            "rateHighestFirst" -> list.sortedByDescending { minRate(it) }
            else -> list.sortedByDescending { Clock.ms(it.o("user").str("lastActive")) }
        }
        return hashMapOf("list" to ArrayList(list))
    }

    private fun videoId(url: String) =
            Regex("(?:youtu\\.be/|[?&]v=|/embed/|/shorts/)([\\w-]{6,})").find(url)?.groupValues?.get(1) ?: url.trim()

    /** Creates or edits the caller's tutor profile and marks the user as a tutor, and as a coach while a subject has a video. */
    fun setProfile(r: Req): Any? {
        val me = r.actor("user.uid")
        val u = Db.get("users/$me") ?: throw Fail("User not found")
        val subjects = r.list("subjects").map { it.toString() }
        val given = r.obj("categories")
        if (subjects.isEmpty() || given.isEmpty()) throw Fail("Please add at least 1 subject!")
        val cats = HashMap<String, Any?>()
        for ((k, v) in given) {
            val c = obj(v)
            val rates = c.o("rates").mapValues { num(it.value) ?: 0L }
            if (rates.isEmpty() || rates.values.any { it <= 0 }) throw Fail("Please set a rate for ${c.str("title") ?: k}")
            cats[k] = hashMapOf("title" to (c.str("title") ?: ""), "description" to (c.str("description") ?: ""),
                    "videoUrl" to videoId(c.str("videoUrl") ?: ""), "rates" to HashMap(rates))
        }
        if (subjects.any { it !in cats }) throw Fail("Please add at least 1 subject!")
        val loc = r.obj("location")
        if (loc.str("countryCode").isNullOrEmpty() || loc.str("country").isNullOrEmpty()) throw Fail("Missing field: location")
        val user = r.obj("user")
        val tid = r.opt("tutorId") ?: u.str("tutorId")?.takeIf { Db.get("tutors/$it") != null }
        val old = tid?.let { Db.get("tutors/$it") ?: throw Fail("Tutor not found") }
        if (old != null && old.uid() != me) throw Fail("Permission denied")
        val id = tid ?: Db.newId("tutors")
        val doc = old ?: hashMapOf<String, Any?>("banned" to false, "approved" to true, "follower" to 0, "student" to 0, "ratingCount" to 0,
                "registerCount" to 0, "responseTime" to 0, "totalScore" to 0, "reviewCount" to 0, "postCount" to 0, "timeCreate" to Clock.iso(Clock.now()))
        doc.putAll(mapOf("user" to hashMapOf("uid" to me, "name" to (u.str("name") ?: user.str("name")), "imageUrl" to (u.str("imageUrl") ?: user.str("imageUrl")),
                "gender" to (u.str("gender") ?: user.str("gender")), "birthday" to (u.str("birthday") ?: user.str("birthday")?.let { Clock.isoDate(it, "dd/MM/yyyy") })),
                "categories" to cats, "subjects" to ArrayList(subjects), "verifiedSubjects" to ArrayList(subjects),
                "available" to (r.m["available"] != false), "nationality" to r.m["nationality"]?.let { obj(it) }, "location" to loc,
                "speaks" to HashMap(obj(r.m["speaks"]).mapValues { num(it.value) ?: 1L }), "phone" to (r.opt("phone") ?: u.str("phone") ?: "")))
        Db.set("tutors/$id", doc)
        Db.update("users/$me", mapOf("tutorId" to id, "role" to u.o("role").apply {
            put("isTutor", true); put("isCoach", subjects.any { obj(cats[it]).str("videoUrl") != "" }) }))
        countAvailable()
        return hashMapOf("tutorId" to id)
    }

    /** configs/categories: each subject's tutorAvailable = the listed tutors teaching it. */
    private fun countAvailable() {
        val cfg = Db.get("configs/categories") ?: return
        val live = Db.where("tutors", "available", true).filter { !it.m.b("banned") && it.m.b("approved") }
        cfg["data"] = ArrayList(cfg.l("data").map { c ->
            obj(c).apply {
                put("subjects", ArrayList(l("subjects").map { s -> obj(s).apply { put("tutorAvailable", live.count { it.m.o("categories").containsKey(str("id")) }) } }))
            }
        })
        Db.set("configs/categories", cfg)
    }

    fun follow(r: Req): Any? {
        val me = r.actor("userId", required = false)
        val tutorId = r.str("tutorId")
        val follow = r.bool("follow")
        val t = Db.get("tutors/$tutorId") ?: throw Fail("Tutor not found")
        if (t.uid() == me) throw Fail("You cannot follow yourself")
        val was = Db.get("users/$me/following/$tutorId")?.b("follow") ?: false
        Db.set("users/$me/following/$tutorId", hashMapOf("follow" to follow, "tutorId" to tutorId, "timeUpdate" to Clock.iso(Clock.now())))
        if (was != follow) {
            Db.update("tutors/$tutorId", mapOf("follower" to maxOf(0, t.i("follower") + if (follow) 1 else -1)))
            if (follow) notifyUser(t.uid(), brief(me), "followTutor", "tutor", tutorId, "started following you", "tutor")
        }
        return hashMapOf("follow" to follow)
    }

    /** One review a reviewer and tutor (created or replaced); the tutor's counts follow all reviews. */
    fun review(r: Req): Any? {
        val me = r.actor("user.uid")
        val tutorId = r.str("tutorId")
        val detail = r.str("detail")
        val rating = (r.m["rating"] as? Number)?.toDouble() ?: throw Fail("Missing field: rating")
        if (rating <= 0 || rating > 5) throw Fail("Please rate 1 to 5 stars")
        val t = Db.get("tutors/$tutorId") ?: throw Fail("Tutor not found")
        if (t.uid() == me) throw Fail("You cannot review yourself")
        val id = Db.where("tutorReviews", "tutorId", tutorId).firstOrNull { it.m.uid() == me }?.id ?: Db.newId("tutorReviews")
        Db.set("tutorReviews/$id", hashMapOf("tutorId" to tutorId, "user" to brief(me, r.obj("user")), "detail" to detail,
                "rating" to rating, "timeCreate" to Clock.iso(Clock.now())))
        val all = Db.where("tutorReviews", "tutorId", tutorId)
        Db.update("tutors/$tutorId", mapOf("ratingCount" to all.size, "reviewCount" to all.size,
                "totalScore" to Math.round(all.sumOf { (it.m["rating"] as? Number)?.toDouble() ?: 0.0 }).toInt()))
        notifyUser(t.uid(), brief(me), "tutorReview", "tutor", tutorId, "reviewed you: ${esc(detail.take(80))}", "tutor")
        return hashMapOf("reviewId" to id)
    }
}
