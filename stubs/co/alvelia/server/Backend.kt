// Stand-in for the app's own server (the Cloud Functions callables "server", "content", "inquiry"
// and "openApi"), which is not part of the code: a small working replacement that does the work
// over the Firestore, Realtime Database and Auth stand-ins. Each callable dispatches on the
// request's "queue"; a reply is {success: true, data: {...}} or {success: false, error: {message}}.
@file:Suppress("UNCHECKED_CAST")

package co.alvelia.server

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A refused request: answered with success false and this message. */
class Fail(message: String) : Exception(message)

object Backend {
    private val callables: Map<String, Map<String, (Req) -> Any?>> by lazy {
        mapOf("server" to ServerQueues.queues, "content" to ContentQueues.queues,
                "inquiry" to InquiryQueues.queues, "openApi" to OpenApiQueues.queues)
    }

    /** Unknown callables and queues throw, which fails the caller's Task. */
    @JvmStatic
    @Synchronized
    fun call(name: String, data: Any?): Any? {
        val queues = callables[name] ?: throw IllegalArgumentException("No callable named $name")
        val req = Req(obj(data))
        val handler = queues[req.m["queue"]] ?: throw IllegalArgumentException("Unknown queue ${req.m["queue"]} of $name")
        return try {
            Schedules.settle()
            hashMapOf("success" to true, "data" to handler(req))
        } catch (e: Fail) {
            hashMapOf("success" to false, "error" to hashMapOf("message" to e.message))
        }
    }
}

/** One request; the caller is the signed-in user, as Functions' context.auth. */
class Req(val m: HashMap<String, Any?>) {
    val me: String get() = FirebaseAuth.getInstance().currentUser?.uid ?: throw Fail("Please sign in first")

    /** The caller, refusing a request whose named uid field (path like "user.uid") is someone else. */
    fun actor(path: String, required: Boolean = true): String {
        var v: Any? = m
        for (k in path.split('.')) v = (v as? Map<String, Any?>)?.get(k)
        if (v == null && required) throw Fail("Missing field: $path")
        if (v != null && v != me) throw Fail("Permission denied")
        return me
    }

    fun opt(k: String): String? = (m[k] as? String)?.takeIf { it.isNotBlank() }
    fun str(k: String): String = opt(k)?.trim() ?: throw Fail("Missing field: $k")
    fun obj(k: String): HashMap<String, Any?> = (m[k] as? Map<*, *>)?.let { obj(it) } ?: throw Fail("Missing field: $k")
    fun list(k: String): ArrayList<Any?> = m.l(k)
    fun num(k: String): Long? = num(m[k])
    fun int(k: String): Int = num(k)?.toInt() ?: throw Fail("Missing field: $k")
    fun bool(k: String): Boolean = m[k] as? Boolean ?: throw Fail("Missing field: $k")
}

const val ADMIN_UID = "adminuidabcd1234"
const val PAGE = 8

// ---- values ----
fun copy(x: Any?): Any? = when (x) {
    is Map<*, *> -> HashMap<String, Any?>().also { m -> x.forEach { (k, v) -> m[k.toString()] = copy(v) } }
    is Collection<*> -> ArrayList<Any?>().also { l -> x.forEach { l.add(copy(it)) } }
    is Array<*> -> ArrayList<Any?>().also { l -> x.forEach { l.add(copy(it)) } }
    else -> x
}

fun obj(x: Any?): HashMap<String, Any?> = copy(x) as? HashMap<String, Any?> ?: HashMap()
fun num(x: Any?): Long? = when (x) {
    is Number -> x.toLong()
    is String -> x.toDoubleOrNull()?.toLong()
    else -> null
}

fun Map<String, Any?>.str(k: String) = this[k] as? String
fun Map<String, Any?>.o(k: String) = obj(this[k])
fun Map<String, Any?>.l(k: String): ArrayList<Any?> = copy(this[k]) as? ArrayList<Any?> ?: ArrayList()
fun Map<String, Any?>.n(k: String): Long = num(this[k]) ?: 0L
fun Map<String, Any?>.i(k: String): Int = n(k).toInt()
fun Map<String, Any?>.b(k: String): Boolean = this[k] == true
fun Map<String, Any?>.uid() = o("user").str("uid")

fun esc(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

// ---- Firestore ----
class Doc(val id: String, val m: HashMap<String, Any?>)

object Db {
    private val fs get() = FirebaseFirestore.getInstance()
    fun get(path: String): HashMap<String, Any?>? = fs.document(path).get().result.let { if (it.exists()) obj(it.data) else null }
    fun set(path: String, data: Map<String, Any?>) { fs.document(path).set(data) }
    fun update(path: String, data: Map<String, Any?>) { fs.document(path).update(data) }
    fun delete(path: String) { fs.document(path).delete() }
    fun list(coll: String): List<Doc> = fs.collection(coll).get().result.documents.map { Doc(it.id, obj(it.data)) }
    fun where(coll: String, field: String, value: Any?): List<Doc> =
            fs.collection(coll).whereEqualTo(field, value).get().result.documents.map { Doc(it.id, obj(it.data)) }
    fun newId(coll: String): String = fs.collection(coll).document().id
}

// ---- Realtime Database ----
object Rt {
    private val ref get() = FirebaseDatabase.getInstance().reference
    fun get(path: String): Any? = ref.child(path).get().result.value
    fun update(m: Map<String, Any?>) { ref.updateChildren(m) }
    fun key(path: String): String = ref.child(path).push().key!!
}

// ---- time: ISO strings as the app's TimeUtils.DATE_FORMAT, epoch ms where the models hold a Long ----
object Clock {
    private var last = 0L
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    private val ISO_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    /** Strictly increasing, so a timestamp also works as a paging cursor. */
    @Synchronized
    fun now(): Long = maxOf(System.currentTimeMillis(), last + 1).also { last = it }

    fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
    fun isoMs(ms: Long): String = ISO_MS.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
    fun fmt(t: OffsetDateTime): String = ISO.format(t)
    fun parse(s: String?): OffsetDateTime? = try {
        OffsetDateTime.parse(s)
    } catch (e: Exception) {
        null
    }

    fun ms(s: String?): Long = parse(s)?.toInstant()?.toEpochMilli() ?: 0L

    /** "MM-dd-yyyy" (or another pattern) to the ISO date that readers give to Joda's DateTime. */
    fun isoDate(s: String?, pattern: String): String = try {
        LocalDate.parse(s, DateTimeFormatter.ofPattern(pattern)).toString()
    } catch (e: Exception) {
        throw Fail("Birthday is not valid")
    }
}

// ---- users, badges, notification log ----
fun brief(uid: String, given: Map<String, Any?>? = null): HashMap<String, Any?> {
    val u = Db.get("users/$uid")
    return hashMapOf("uid" to uid, "name" to (u?.str("name") ?: given?.str("name") ?: ""),
            "imageUrl" to (u?.str("imageUrl") ?: given?.str("imageUrl") ?: ""))
}

fun setBadge(uid: String, key: String, value: (Int) -> Int) {
    val u = Db.get("users/$uid") ?: return
    val badges = u.o("badges")
    badges[key] = value(badges.i(key))
    Db.update("users/$uid", mapOf("badges" to badges))
}

/** The receiver's message badge = unread, unblocked chats, as MainActivity.showBadgeIfNeed counts. */
fun recountMessages(uid: String) = setBadge(uid, "message") {
    obj(Rt.get("newChats/$uid")).values.count { c -> obj(c).o("users").o(uid).let { it["isRead"] == false && !it.b("isBlock") } }
}

/** An entry of users/{uid}/notifications, as getNotificationLog returns it, and a raised badge. */
fun notifyUser(to: String?, from: Map<String, Any?>, action: String, type: String, id: String, detail: String, role: String = "user") {
    if (to.isNullOrEmpty() || to == ADMIN_UID || to == from.str("uid") || Db.get("users/$to") == null) return
    val t = Clock.now()
    Db.set("users/$to/notifications/${Db.newId("users/$to/notifications")}", hashMapOf("action" to action, "type" to type,
            "id" to id, "to" to role, "detail" to "<b>${esc(from.str("name"))}</b> $detail", "imageUrl" to (from.str("imageUrl") ?: ""),
            "read" to false, "timestampCreate" to Clock.isoMs(t), "ts" to t))
    setBadge(to, "notification") { it + 1 }
}
