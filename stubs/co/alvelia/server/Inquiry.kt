// Stand-in for the app's own server, callables "inquiry" and "openApi" (see Backend.kt): job posts
// (Firestore "inquiries") with their applicants, the pending premium requests, and the booked
// times of a tutor.
package co.alvelia.server

object InquiryQueues {
    val queues: Map<String, (Req) -> Any?> = mapOf(
            "setInquiry" to ::setInquiry, "getInquiryList" to ::list, "getAppliedList" to ::applied,
            "getInquiryDetail" to ::detail, "applyToTeach" to ::apply, "chooseTeacher" to ::choose,
            "removeOrCloseInquiry" to ::removeOrClose, "registerPremium" to ::registerPremium)

    private fun applicants(q: Map<String, Any?>) = ArrayList(q.l("applicants").map { obj(it) })
    private fun open(q: Map<String, Any?>) = q.str("status") == "approved" && !q.b("close") && !q.b("success") && !q.b("delete")
    private fun get(id: String) = Db.get("inquiries/$id") ?: throw Fail("Job not found")

    /** The inquiry as the Inquiry model reads it; the student (user) shows only to the owner and to applicants. */
    private fun out(id: String, q: Map<String, Any?>, viewer: String): HashMap<String, Any?> {
        val owner = q.uid() == viewer
        val loc = q.o("location")
        val schedule = q.o("schedule")
        return hashMapOf("id" to id, "subject" to q.str("subject"), "detail" to q.str("detail"), "status" to (q.str("status") ?: "pending"),
                "owner" to owner, "success" to q.b("success"), "close" to q.b("close"), "delete" to q.b("delete"),
                "price" to q.n("price"), "student" to q.o("student"), "teacher" to q.o("teacher"),
                "applicants" to ArrayList(applicants(q)),
                "location" to hashMapOf("countryCode" to (loc.str("countryCode") ?: ""), "country" to (loc.str("country") ?: ""),
                        "state" to loc.str("state"), "zipcode" to loc.str("zipcode")),
                "schedule" to hashMapOf("days" to schedule.l("days"), "duration" to (schedule["duration"] as? Number)?.toDouble(), "times" to schedule["times"]),
                "user" to if (owner || applicants(q).any { it.str("uid") == viewer }) q.o("user") else null)
    }

    private fun page(list: List<Doc>, r: Req, viewer: String): Any? {
        val sorted = list.sortedByDescending { it.m.n("timestampCreate") }
        val after = r.opt("lastInquiryId")?.let { id -> sorted.firstOrNull { it.id == id }?.m?.n("timestampCreate") }
        val limit = (r.num("limit") ?: 12L).toInt().coerceIn(1, 50)
        return hashMapOf("list" to ArrayList(sorted.filter { after == null || it.m.n("timestampCreate") < after }.take(limit).map { out(it.id, it.m, viewer) }))
    }

    /** A new job post, open for tutors at once (there is no reviewing admin here). */
    private fun setInquiry(r: Req): Any? {
        val me = r.actor("user.uid")
        val price = r.int("price")
        if (price <= 0) throw Fail("Rate is invalid")
        val loc = r.obj("location")
        if (loc.str("country").isNullOrEmpty()) throw Fail("Missing field: location")
        val schedule = r.obj("schedule")
        val id = Db.newId("inquiries")
        val q = hashMapOf("user" to brief(me, r.obj("user")), "subject" to r.str("subject"), "detail" to r.str("detail"), "price" to price,
                "location" to loc, "student" to r.obj("student"), "teacher" to r.obj("teacher"),
                "schedule" to hashMapOf("days" to schedule.l("days"), "duration" to (schedule["duration"] as? Number)?.toDouble(), "times" to schedule.o("times")),
                "status" to "approved", "success" to false, "close" to false, "delete" to false, "applicants" to ArrayList<Any?>(),
                "timestampCreate" to Clock.now())
        Db.set("inquiries/$id", q)
        return hashMapOf("inquiry" to out(id, q, me))
    }

    /** self = true: userId's own job posts; otherwise the open ones of the subject. */
    private fun list(r: Req): Any? {
        val all = Db.list("inquiries").filter { !it.m.b("delete") }
        if (r.m["self"] == true) return page(all.filter { it.m.uid() == r.str("userId") }, r, r.me)
        val me = r.actor("userId")
        val subject = r.opt("subject")
        return page(all.filter { open(it.m) && (subject == null || it.m.str("subject") == subject) }, r, me)
    }

    private fun applied(r: Req): Any? {
        val me = r.actor("userId")
        return page(Db.list("inquiries").filter { d -> !d.m.b("delete") && applicants(d.m).any { it.str("uid") == me } }, r, me)
    }

    /** A deleted job comes back with delete = true, which the detail screen closes on. */
    private fun detail(r: Req): Any? {
        val me = r.actor("userId")
        val id = r.str("inquiryId")
        return hashMapOf("inquiry" to out(id, get(id), me))
    }

    /** A tutor applies, which unlocks the student's profile. */
    private fun apply(r: Req): Any? {
        val me = r.actor("userId")
        val id = r.str("inquiryId")
        val q = get(id)
        if (q.uid() == me) throw Fail("You cannot apply to your own job")
        if (!open(q)) throw Fail("This job is no longer open")
        val u = Db.get("users/$me") ?: throw Fail("User not found")
        val tutorId = u.str("tutorId") ?: throw Fail("Only tutors can do this. Register as a tutor first.")
        val list = applicants(q)
        if (list.none { it.str("uid") == me }) {
            val t = Db.get("tutors/$tutorId")
            val score = t?.let { if (it.n("ratingCount") == 0L) 0.0 else it.n("totalScore").toDouble() / it.n("ratingCount") } ?: 0.0
            list.add(hashMapOf("uid" to me, "tutorId" to tutorId, "name" to u.str("name"), "imageUrl" to (u.str("imageUrl") ?: ""),
                    "score" to score, "timestamp" to Clock.now(), "choose" to false))
            Db.update("inquiries/$id", mapOf("applicants" to ArrayList(list)))
            notifyUser(q.uid(), brief(me), "applyJob", "inquiry", id, "applied to teach your job", "user")
        }
        return hashMapOf("inquiry" to out(id, get(id), me))
    }

    /** The owner picks an applicant; the job is then successful. */
    private fun choose(r: Req): Any? {
        val me = r.actor("userId")
        val id = r.str("inquiryId")
        val tutorId = r.str("tutorId")
        val q = get(id)
        if (q.uid() != me) throw Fail("Permission denied")
        if (!open(q)) throw Fail("This job is no longer open")
        val list = applicants(q)
        val chosen = list.firstOrNull { it.str("tutorId") == tutorId } ?: throw Fail("Applicant not found")
        chosen["choose"] = true
        Db.update("inquiries/$id", mapOf("applicants" to ArrayList(list), "success" to true))
        notifyUser(chosen.str("uid"), brief(me), "chooseTeacher", "inquiry", id, "chose you as the teacher", "tutor")
        return hashMapOf("inquiry" to out(id, get(id), me))
    }

    /** Deleted when nobody applied, closed otherwise (as the client's label says). */
    private fun removeOrClose(r: Req): Any? {
        val me = r.actor("userId")
        val id = r.str("inquiryId")
        val q = get(id)
        if (q.uid() != me) throw Fail("Permission denied")
        val delete = applicants(q).isEmpty()
        Db.update("inquiries/$id", mapOf((if (delete) "delete" else "close") to true))
        return hashMapOf("deleted" to delete)
    }

    /** Billing: records a pending premium request with its proof of payment; grants nothing. */
    private fun registerPremium(r: Req): Any? {
        val me = r.actor("userId")
        val id = Db.newId("premiumRequests")
        Db.set("premiumRequests/$id", hashMapOf("userId" to me, "phone" to r.str("phone"), "imageUrl" to r.str("imageUrl"),
                "platform" to r.opt("platform"), "status" to "pending", "timeCreate" to Clock.iso(Clock.now())))
        return hashMapOf("requestId" to id, "status" to "pending")
    }
}

object OpenApiQueues {
    val queues: Map<String, (Req) -> Any?> = mapOf("getScheduleStartEnd" to ::scheduleStartEnd)

    /** The tutor's waiting classes, soonest first. */
    private fun scheduleStartEnd(r: Req): Any? = hashMapOf("list" to ArrayList(
            Db.where("schedules", "tutor.uid", r.str("tutorUserId")).filter { it.m.str("status") == "waiting" }
                    .sortedBy { Clock.ms(it.m.str("startDate")) }
                    .map { hashMapOf("id" to it.id, "startDate" to it.m.str("startDate"), "endDate" to it.m.str("endDate")) }))
}
