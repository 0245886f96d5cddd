package co.alvelia.android.activity.Tutor

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.TestSupport
import co.alvelia.android.TestSupport.idle
import co.alvelia.android.activity.Base.PhoneDialogActivity
import co.alvelia.android.activity.Base.WebViewActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.StreamingActivity
import co.alvelia.android.fragment.ClassFragment
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.fragment.PostListFragment
import co.alvelia.android.fragment.TutorListFragment
import co.alvelia.android.manager.AppPreference
import co.alvelia.android.model.Filter
import co.alvelia.android.view.ScheduleDatePicker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.suke.widget.SwitchButton
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Area C jobs: tutors, their profile and reviews, becoming a tutor, classes, coins and payouts. */
@RunWith(RobolectricTestRunner::class)
class TutorJobsTest {
    private val auth get() = FirebaseAuth.getInstance()
    private val fs get() = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        FirebaseAuth.reset()
        MainFragment.filter = Filter()
        prefs().edit().putBoolean("firstTimeOpenApp", false).putInt("openAppCount", 1).commit()
    }

    /** C1: the grid lists the subject's tutors; a row opens the profile */
    @Test
    fun browseTutors() {
        val tid = tutor("Tina"); user("Sam")
        val main = main()
        val row = main.list().row(0)
        assertEquals(listOf("Tina", "English class", "Bangkok (Thailand)", "฿280"), listOf(R.id.tvName, R.id.tvTitle, R.id.tvLocation, R.id.tvRate).map { row.text(it) })
        row.performClick()
        assertEquals(tid, next(main, TutorActivity::class.java).getStringExtra("tutorId"))
    }

    /** C1: a reply that comes after the grid's page view is gone is dropped; the page reloads when shown again */
    @Test
    fun tutorReplyAfterPageGone() {
        tutor("Tina"); user("Sam")
        val cfm = main().supportFragmentManager.findFragmentByTag("main")!!.childFragmentManager
        val page = cfm.fragments.first { it is TutorListFragment } as TutorListFragment
        page.reloadData(); cfm.beginTransaction().detach(page).commitNow(); idle()
        cfm.beginTransaction().attach(page).commitNow(); idle()
        assertEquals(1, page.requireView().list().adapter!!.itemCount)
    }

    /** C2: main header: subject, coins, the search, classes and coins pages; the first run opens the filter; the 20th asks no review here */
    @Test
    fun mainHeader() {
        prefs().edit().putBoolean("firstTimeOpenApp", true).putInt("openAppCount", 19).commit()
        user("Sam")
        val main = main()
        next(main, FilterActivity::class.java)
        assertTrue(prefs().getInt("openAppCount", 0) == 20 && ShadowDialog.getShownDialogs().none { it is AlertDialog })
        assertEquals("English" to "0", main.text(R.id.tvCategory) to main.text(R.id.tvCoins))
        main.click(R.id.ibSearch); next(main, SearchActivity::class.java)
        main.click(R.id.ibClassGroup); assertTrue(next(main, ScheduleActivity::class.java).getBooleanExtra("userView", false))
        main.click(R.id.coinsLayout); assertEquals("coins", next(main, WebViewActivity::class.java).getStringExtra("pageName"))
    }

    /** C3: the filter's gender choice narrows the grid */
    @Test
    fun filterTutors() {
        tutor("Tina"); tutor("Tom", gender = "male"); user("Sam")
        val main = main()
        val list = main.list()
        assertEquals(2, list.adapter!!.itemCount)
        main.click(R.id.tvCategory)
        forResult(main, FilterActivity::class.java) { f -> f.click(R.id.tvGender); pick(2); f.click(R.id.btnSubmit) }
        assertEquals(listOf("female", 1, "Tina"), listOf(MainFragment.filter.gender, list.adapter!!.itemCount, list.row(0).text(R.id.tvName)))
    }

    /** C3: without the country list (missing document) the country field opens an empty choice */
    @Test
    fun filterWithoutCountries() {
        user("Sam"); main()
        fs.document("configs/locationAvailable").delete()
        val f = start(FilterActivity::class.java, Intent().putExtra("subject", "english"))
        f.click(R.id.tvCountry)
        assertEquals(0, dlg().listView.adapter.count)
    }

    /** C4: the subject grid returns the picked subject to the filter */
    @Test
    fun pickSubject() {
        user("Sam"); main()
        val f = start(FilterActivity::class.java, Intent().putExtra("subject", "english"))
        f.click(R.id.tvSubject)
        forResult(f, CategoryActivity::class.java) { c -> c.list().row(2).performClick() }
        assertEquals("Thai", f.text(R.id.tvSubject))
        f.click(R.id.btnSubmit)
        assertEquals("thai", shadowOf(f).resultIntent.getStringExtra("subject"))
    }

    /** C4: scrolled past a later category and rotated, a subject still returns its own category */
    @Test
    fun pickSubjectAfterScroll() {
        user("Sam"); main()
        val c = Robolectric.buildActivity(CategoryActivity::class.java).setup()
        c.get().list().row(11); c.recreate(); idle()
        c.get().list().row(1).performClick()
        assertEquals("language" to "english", shadowOf(c.get()).resultIntent.let { it.getStringExtra("category") to it.getStringExtra("subject") })
    }

    /** C5: search tutors by name */
    @Test
    fun searchByName() {
        tutor("Tina"); tutor("Bob"); user("Sam")
        val s = start(SearchActivity::class.java)
        s.type(R.id.search, "TI"); idle()
        assertEquals(1 to "Tina", s.list().adapter!!.itemCount to s.list().row(0).text(R.id.tvName))
        s.type(R.id.search, "zz"); idle()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.empty).visibility)
    }

    /** C6, C6a: the profile loads by tutorId; the rate dialog lists each duration's rate */
    @Test
    fun viewProfileAndRates() {
        val tid = tutor("Tina"); user("Sam"); main()
        val t = profile(tid)
        assertEquals(listOf("Tina", "English class", "Bangkok (Thailand)", "280 - 300 THB/hour", "Thai"),
                listOf(R.id.tvName, R.id.tvTitle, R.id.tvLocation, R.id.tvRate, R.id.tvNationality).map { t.text(it) })
        t.click(R.id.ivRateInfo)
        assertEquals("300 THB/hour (1 hour)\n280 THB/hour (2 hours)", msg())
    }

    /** C6: a tutor id without a document shows an error and closes the profile */
    @Test
    fun missingTutorCloses() {
        user("Sam"); main()
        val t = profile("nobody"); ok()
        assertTrue(t.isFinishing)
    }

    /** C6b: follow, then unfollow */
    @Test
    fun followUnfollow() {
        val tid = tutor("Tina"); val me = user("Sam"); main()
        val t = profile(tid)
        t.click(R.id.btnFollow)
        assertEquals(listOf("Following", "1 Follower", true, 1L), listOf(t.text(R.id.btnFollow), t.text(R.id.tvFollower), doc("users/$me/following/$tid")["follow"], doc("tutors/$tid")["follower"]))
        t.click(R.id.btnFollow)
        assertEquals("Follow" to 0L, t.text(R.id.btnFollow) to doc("tutors/$tid")["follower"])
    }

    /** C6c, C6d: message the tutor, then report the tutor to the admin */
    @Test
    fun messageAndReport() {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid; val me = user("Sam", coins = 100); main()
        val t = profile(tid)
        t.click(R.id.btnMessage); send("Hello")
        assertEquals(2, next(t, MainActivity::class.java).getIntExtra("page", 0))
        t.click(R.id.ivOption); pick(0)
        assertEquals("Report this instructor?", dlg().findViewById<TextView>(R.id.title)!!.text.toString())
        send("Spam")
        val chats = FirebaseDatabase.getInstance().reference.child("newChats/$me").get().result.children
        assertEquals(setOf(tina, me, "adminuidabcd1234"), chats.flatMap { c -> c.child("users").children.map { it.key } }.toSet())
    }

    /** C6c: without a phone number the phone screen opens instead */
    @Test
    fun messageNeedsPhone() {
        val tid = tutor("Tina"); user("Sam", phone = ""); main()
        val t = profile(tid)
        t.click(R.id.btnMessage); next(t, PhoneDialogActivity::class.java)
    }

    /** C6e, C6f: switch the shown subject; a long description is expanded by "see more" */
    @Test
    fun switchSubjectAndSeeMore() {
        val tid = tutor("Tina", "english" to 300, "thai" to 400, description = (1..12).joinToString("\n")); user("Sam"); main()
        val t = start(TutorActivity::class.java, Intent().putExtra("tutorId", tid).putExtra("focusSubject", "english"))
        t.click(R.id.layoutSubject); pick(1)
        assertEquals("Thai class" to "Thai", t.text(R.id.tvTitle) to t.text(R.id.tvSubject))
        val more = t.findViewById<View>(R.id.tvSeeMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick(); later()
        assertEquals(View.GONE to 200, more.visibility to t.findViewById<TextView>(R.id.tvDescription).maxLines)
    }

    /** C6g: the owner edits the profile (hides it); the profile reloads */
    @Test
    fun editOwnProfile() {
        val tid = tutor("Tina"); main()
        val t = profile(tid)
        t.click(R.id.ivEdit)
        forResult(t, TutorFormActivity::class.java) { f ->
            assertEquals("Thailand", f.text(R.id.etCountry))
            f.findViewById<SwitchButton>(R.id.switchHiddenProfile).isChecked = true; later()
            f.click(R.id.btnSubmit)
        }
        assertEquals(false to "Instructor is not available now", doc("tutors/$tid")["available"] to t.text(R.id.tvNotAvailable))
    }

    /** C7: the tutor's posts page */
    @Test
    fun tutorPosts() {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid; user("Sam"); main()
        val t = profile(tid)
        t.click(R.id.layoutPost)
        val p = start(TutorPostActivity::class.java, next(t, TutorPostActivity::class.java))
        assertEquals(tina, p.intent.getStringExtra("tutorUserId"))
        assertTrue(p.supportFragmentManager.findFragmentByTag("post") is PostListFragment)
    }

    /** C8: a student with a finished paid class writes a review; the list shows it */
    @Test
    fun writeReview() {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid; val me = user("Sam"); main()
        schedule(tid, tina, me, "success", at(-2, 10))
        val r = reviews(tid)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.tvEmpty).visibility)
        r.click(R.id.btnWriteReview); review("Great teacher", 4f)
        val row = r.list().row(0)
        assertEquals(listOf("Sam", "Great teacher", 1L, 4L), listOf(row.text(R.id.reviewName), row.text(R.id.reviewDetail), doc("tutors/$tid")["reviewCount"], doc("tutors/$tid")["totalScore"]))
        r.click(R.id.btnWriteReview); assertEquals("You can review only 1 time", msg())
    }

    /** C8: no review without a finished paid class */
    @Test
    fun reviewNeedsPaidClass() {
        val tid = tutor("Tina"); user("Sam"); main()
        reviews(tid).click(R.id.btnWriteReview)
        assertEquals("You have to learn with this instructor before review", msg())
    }

    /** C9-C12: become a tutor: nationality, country, zipcode (typed last), languages and a subject with rates */
    @Test
    fun becomeTutor() {
        val me = user("Sam"); main()
        val f = start(TutorFormActivity::class.java)
        for ((field, query) in listOf(R.id.etNationality to "tha", R.id.etCountry to "thail")) {
            f.click(field)
            forResult(f, TutorCountryActivity::class.java) { c -> c.type(R.id.searchView, query); c.list().row(0).performClick() }
        }
        f.click(R.id.etSpeak)
        forResult(f, TutorSpeakActivity::class.java) { s -> s.list().row(1).performClick(); pick(0) }
        f.click(R.id.btnAddSubject)
        forResult(f, CategoryActivity::class.java) { c -> c.list().row(1).performClick() }
        forResult(f, TutorSubjectActivity::class.java) { s ->
            rates(s, "Conversation", "https://youtu.be/abcdef123", "1" to "300", "2" to "280")
        }
        assertEquals(listOf("Thai", "English (5)", "English (280 - 300 Baht/hr.)"),
                listOf(f.text(R.id.etNationality), f.text(R.id.etSpeak), f.findViewById<LinearLayout>(R.id.layoutSubjects).getChildAt(0).text(R.id.tvSubject)))
        val zip = f.findViewById<EditText>(R.id.etZipcode)
        View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(zip)
                .let { it.javaClass.getDeclaredField("mInTouchMode").apply { isAccessible = true }.setBoolean(it, true) }
        zip.requestFocus(); zip.setText("10110")
        repeat(2) { f.click(R.id.btnSubmit) }
        assertEquals(Activity.RESULT_OK to "english", shadowOf(f).resultCode to shadowOf(f).resultIntent.getStringExtra("focusSubject"))
        val t = doc("tutors/${doc("users/$me")["tutorId"]}")
        assertEquals(listOf("Thai", "Bangkok", 5L, "abcdef123", mapOf("1" to 300L, "2" to 280L)),
                listOf(t.at("nationality", "name"), t.at("location", "state"), t.at("speaks", "English"), t.at("categories", "english", "videoUrl"), t.at("categories", "english", "rates")))
    }

    /** C9 (B3): redisplaying the subjects (set as main) prefixes the video link only once */
    @Test
    fun videoLinkPrefixedOnce() {
        val tid = tutor("Tina"); main()
        val t = profile(tid)
        t.click(R.id.ivEdit)
        val f = start(TutorFormActivity::class.java, next(t, TutorFormActivity::class.java))
        f.findViewById<LinearLayout>(R.id.layoutSubjects).getChildAt(0).performLongClick(); pick(0)
        f.findViewById<LinearLayout>(R.id.layoutSubjects).getChildAt(0).performClick()
        assertEquals("youtu.be/abcdef123", start(TutorSubjectActivity::class.java, next(f, TutorSubjectActivity::class.java)).text(R.id.etVideoUrl))
    }

    /** C12: rates must be at least 250 and lower for each longer duration */
    @Test
    fun subjectRateRules() {
        user("Sam"); main()
        val s = start(TutorSubjectActivity::class.java, Intent().putExtra("subject", "english"))
        rates(s, "T", "v", "1" to "240")
        assertEquals("The price must be at least 250.", msg())
        rates(s, "T", "v", "1" to "300", "2" to "300")
        assertEquals("2 hr rate must be lower than 1 hr rate" to false, msg() to s.isFinishing)
        rates(s, "T", "v", "2" to "280", "" to "")
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
    }

    /** C13, C13c: my classes: upcoming and history rows; the tutor's picture opens the tutor */
    @Test
    fun myClasses() {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid; val me = user("Sam"); main()
        schedule(tid, tina, me, "waiting", at(1, 10)); schedule(tid, tina, me, "success", at(-3, 10), 0)
        val s = start(ScheduleActivity::class.java, Intent().putExtra("userView", true))
        val (up, past) = pages(s).map { it.list().row(0) }
        assertEquals(listOf("Tina", "1 hour", "300 Coins", "Free, 1 hour"), listOf(up.text(R.id.tvName), up.text(R.id.tvTime), up.text(R.id.tvPrice), past.text(R.id.tvPrice)))
        assertEquals(View.GONE, up.findViewById<View>(R.id.btnCancelSchedule).visibility)
        up.findViewById<View>(R.id.ivProfile).performClick()
        assertEquals(tid, next(s, TutorActivity::class.java).getStringExtra("tutorId"))
    }

    /** C13: refreshing twice at once, or rebuilding a page's view, lists each class once */
    @Test
    fun classListNoDuplicates() {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid; val me = user("Sam"); main()
        schedule(tid, tina, me, "waiting", at(1, 10))
        val cfm = start(ScheduleActivity::class.java, Intent().putExtra("userView", true)).supportFragmentManager.findFragmentByTag("class")!!.childFragmentManager
        val up = cfm.fragments.first { !it.requireArguments().getBoolean("history") } as ClassFragment
        up.reloadData(); up.reloadData(); idle()
        assertEquals(2, up.requireView().list().adapter!!.itemCount)
        cfm.beginTransaction().detach(up).commitNow(); cfm.beginTransaction().attach(up).commitNow(); idle()
        assertEquals(2, up.requireView().list().adapter!!.itemCount)
    }

    /** C13a: entering the class room: Wi-Fi warning, a speed test against a local file, then the stream */
    @Test
    fun enterClassRoom() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x -> val b = ByteArray(1 shl 20); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
        server.start()
        try {
            val s = roomEntry("http://127.0.0.1:${server.address.port}/file")
            await { text()?.startsWith("Your internet speed is") == true }
            ok()
            assertEquals("room1", next(s, StreamingActivity::class.java).getStringExtra("room"))
        } finally {
            server.stop(0)
        }
    }

    /** C13a: a finished paid class not yet reviewed asks for the review before the room */
    @Test
    fun roomAsksForReview() {
        roomEntry(null); review("Good", 5f)
        assertEquals("Review added successfully", msg())
    }

    /** C13a (B4): a failed speed test takes the loading indicator down and says why */
    @Test
    fun speedTestFailureReported() {
        roomEntry("http://127.0.0.1:9/file")
        await { text()?.startsWith("You are not on Wi-Fi") == false }
        assertTrue(ShadowDialog.getShownDialogs().none { it !is AlertDialog && it.isShowing })
    }

    /** C13b, C13c (B2): tutor view (after a rotation): the student's name opens their profile; cancelling refunds the buyer */
    @Test
    fun tutorCancelsClass() {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid; val me = user("Sam", coins = 100)
        val id = schedule(tid, tina, me, "waiting", at(1, 10))
        signIn("Tina"); main()
        val s = Robolectric.buildActivity(ScheduleActivity::class.java).setup().recreate().get().also { idle() }
        val up = pages(s)[0]
        up.list().row(0).findViewById<View>(R.id.tvName).performClick()
        assertEquals(me, next(s, co.alvelia.android.activity.Profile.ProfileActivity::class.java).getStringExtra("uid"))
        up.list().row(0).findViewById<View>(R.id.btnCancelSchedule).performClick(); ok()
        assertEquals(listOf("cancel", 400L, View.VISIBLE), listOf(doc("schedules/$id")["status"], doc("users/$me")["coins"], up.findViewById<View>(R.id.tvEmpty).visibility))
    }

    /** C14: buying coins records a pending payment and opens its link; nothing is credited */
    @Test
    fun buyCoins() {
        val me = user("Sam"); main()
        val c = start(CoinsActivity::class.java)
        assertEquals(4 to "300 THB", c.list().adapter!!.itemCount to c.list().row(1).text(R.id.btnAmount))
        c.list().row(1).findViewById<View>(R.id.btnAmount).performClick()
        assertEquals("ยืนยันการซื้อ 310 Coins จำนวนเงิน 300 บาทใช่หรือไม่", msg())
        ok(); ok()
        val pay = fs.collection("shopeePayPayments").get().result.documents.single()
        val i = shadowOf(c).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "http://127.0.0.1/shopeepay/pending/${pay.id}", "pending", 0L), listOf(i.action, i.dataString, pay.get("status"), doc("users/$me")["coins"]))
    }

    /** C15: my payouts, newest month first, paid or pending */
    @Test
    fun payouts() {
        val me = user("Tina"); main()
        fs.collection("payments").add(mapOf("user" to me, "month" to "2024-01", "amount" to 1234.5, "tax" to "12.35", "isPaid" to true))
        fs.collection("payments").add(mapOf("user" to me, "month" to "2024-02", "payable" to "Processing", "isPaid" to false))
        fs.collection("payments").add(mapOf("user" to "someone", "month" to "2024-03", "amount" to 1.0, "isPaid" to true))
        val list = start(PaymentActivity::class.java).list()
        val rows = (0 until list.adapter!!.itemCount).map { r -> list.row(r).let { v -> listOf(R.id.tvNumber, R.id.tvMonth, R.id.tvAmount, R.id.tvTax, R.id.tvPayoutDate).map { v.text(it) } } }
        assertEquals(listOf(listOf("2", "Feb, 24", "Processing", "0.00", "Pending payment"), listOf("1", "Jan, 24", "1234.50", "12.35", "Paid")), rows)
    }

    /** C16: the tutor marks tomorrow 10:00 available in the timetable and saves it */
    @Test
    fun editTimetable() {
        val tid = tutor("Tina"); main()
        val t = profile(tid)
        t.click(R.id.layoutSchedule)
        forResult(t, TutorTimeActivity::class.java) { w ->
            w.click(R.id.tvEdit); ok()
            w.findViewById<RecyclerView>(R.id.recyclerViewTime).row(8 * 20 + 2).performClick()
            w.click(R.id.tvEdit); ok()
        }
        assertEquals(listOf(at(1, 10).toString("yyyy-MM-dd'T'HH:mm:ssZ")), doc("tutors/$tid")["times"])
        assertEquals("Available", t.text(R.id.tvSchedule))
    }

    /** C16: a student books an available slot (a booked one is refused): the tutor gets the request, then Messages opens */
    @Test
    fun bookSlot() {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid
        fs.document("tutors/$tid").update(mapOf("times" to listOf(10, 11).map { at(1, it).toString("yyyy-MM-dd'T'HH:mm:ssZZ") }))
        val me = user("Sam"); schedule(tid, tina, me, "waiting", at(1, 10)); main()
        val t = profile(tid)
        t.click(R.id.layoutSchedule)
        val w = start(TutorTimeActivity::class.java, next(t, TutorTimeActivity::class.java))
        val grid = w.findViewById<RecyclerView>(R.id.recyclerViewTime)
        grid.row(8 * 20 + 2).performClick()
        assertEquals("Sorry, this time has already booked", msg())
        grid.row(8 * 22 + 2).performClick()
        assertEquals("Do you want to book on ${at(1, 11).toString("dd/MM/yyyy")} at 11:00?", msg()); ok()
        assertEquals(2 to true, next(w, MainActivity::class.java).getIntExtra("page", 0) to w.isFinishing)
        val chat = FirebaseDatabase.getInstance().reference.child("newChats/$me").get().result.children.single()
        assertTrue(chat.child("lastMessage").value.toString().startsWith("Hello, I'd like to book your schedule on"))
    }

    /** C18: the schedule date picker (no screen of the app shows it) blocks past days and hands the date to its host */
    @Test
    fun scheduleDatePicker() {
        val h = start(DateHost::class.java)
        ScheduleDatePicker().show(h.supportFragmentManager, "date"); idle()
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(d.datePicker.minDate in System.currentTimeMillis() - 60000..System.currentTimeMillis())
        d.updateDate(2031, 2, 7); d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Mar 07, 2031", h.date)
    }

    class DateHost : FragmentActivity(), ScheduleDatePicker.DatePickerListener {
        var date = ""
        override fun onDateSet(date: String) { this.date = date }
    }

    // ---- helpers ----
    private fun prefs() = AppPreference::class.java.getDeclaredField("app").apply { isAccessible = true }.get(AppPreference.getInstance()) as SharedPreferences

    /** Signs out whoever is in, then registers and signs in an account as the sign-up screen does (with its uid). */
    private fun user(name: String, phone: String = "0812345678", coins: Int = 0, gender: String = "female"): String {
        auth.signOut()
        val uid = TestSupport.newUser("${name.lowercase()}@x.co", name, phone = phone, gender = gender)
        if (coins > 0) fs.document("users/$uid").update(mapOf("coins" to coins, "totalCoins" to coins))
        return uid
    }

    private fun signIn(name: String) { auth.signOut(); auth.signInWithEmailAndPassword("${name.lowercase()}@x.co", "secret1").result }

    /** A signed-in tutor teaching each subject at its 1-hour rate (2 hours: 20 less); returns the tutor id. */
    private fun tutor(name: String, vararg subjects: Pair<String, Int> = arrayOf("english" to 300), gender: String = "female", description: String = "Lessons"): String {
        val uid = user(name, gender = gender)
        TestSupport.call("server", "setTutorProfile", "user" to mapOf("uid" to uid), "subjects" to subjects.map { it.first },
                "categories" to subjects.associate { (s, r) -> s to mapOf("title" to "${s.replaceFirstChar { it.uppercase() }} class", "description" to description, "videoUrl" to "abcdef123", "rates" to mapOf("1" to r, "2" to r - 20)) },
                "nationality" to mapOf("id" to "th", "name" to "Thai", "imageUrl" to ""), "speaks" to mapOf("English" to 4),
                "location" to mapOf("countryCode" to "TH", "country" to "Thailand", "zipcode" to "10110", "state" to "Bangkok"))
        return doc("users/$uid")["tutorId"] as String
    }

    /** A booked class of [student] with the tutor, an hour from [start]; returns its id. */
    private fun schedule(tid: String, tutorUid: String, student: String, status: String, start: DateTime, price: Int = 300) =
            fs.collection("schedules").add(mapOf("room" to "room1", "tutorId" to tid, "tutor" to mapOf("uid" to tutorUid, "name" to "Tina", "imageUrl" to ""),
                    "users" to mapOf(student to mapOf("uid" to student, "name" to "Sam", "imageUrl" to "")), "userIds" to listOf(student), "isGroup" to false,
                    "price" to price, "status" to status, "startDate" to start.toString(), "endDate" to start.plusHours(1).toString(), "buyerId" to student)).result.id

    private fun at(days: Int, hour: Int) = DateTime().withTimeAtStartOfDay().plusDays(days).plusHours(hour)
    private fun doc(path: String): Map<String, Any?> = fs.document(path).get().result.data!!
    private fun Map<*, *>.at(vararg keys: String): Any? = keys.fold(this as Any?) { m, k -> (m as Map<*, *>)[k] }

    private fun main(): MainActivity = start(MainActivity::class.java)
    private fun profile(tid: String) = start(TutorActivity::class.java, Intent().putExtra("tutorId", tid))
    private fun reviews(tid: String) = profile(tid).let { t -> t.click(R.id.layoutReview); start(TutorReviewActivity::class.java, next(t, TutorReviewActivity::class.java)) }
    private fun <T : Activity> start(cls: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(cls, i).setup().get().also { idle() }

    /** The intent [from] started last, which must be for [cls]. */
    private fun next(from: Activity, cls: Class<*>): Intent = shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    /** The screen [from] started for a result: [act] works it, then its result goes back to [from]. */
    private fun <T : Activity> forResult(from: Activity, cls: Class<T>, act: (T) -> Unit) {
        val i = shadowOf(from).nextStartedActivityForResult.intent
        val sub = start(cls, i)
        act(sub); idle()
        shadowOf(from).receiveResult(i, shadowOf(sub).resultCode, shadowOf(sub).resultIntent); idle()
    }

    /** Fills the subject page (title, description, video, hour/rate rows) and submits it. */
    private fun rates(s: Activity, title: String, video: String, vararg rows: Pair<String, String>) {
        listOf(R.id.etTitle to title, R.id.etDescription to "Talk", R.id.etVideoUrl to video).forEach { (id, v) -> s.type(id, v) }
        rows.forEachIndexed { i, (h, r) -> s.type(listOf(R.id.etHour1, R.id.etHour2)[i], h); s.type(listOf(R.id.etRate1, R.id.etRate2)[i], r) }
        s.click(R.id.btnSubmit)
    }

    /** The upcoming and history pages of a ScheduleActivity. */
    private fun pages(s: ScheduleActivity) = s.supportFragmentManager.findFragmentByTag("class")!!.childFragmentManager.fragments
            .sortedBy { it.requireArguments().getBoolean("history") }.map { it.requireView() }

    /** A student with an upcoming class taps "enter room" with the speed test at [url] and accepts the Wi-Fi warning (no [url]: a paid class is over). */
    private fun roomEntry(url: String?): ScheduleActivity {
        val tid = tutor("Tina"); val tina = auth.currentUser!!.uid; val me = user("Sam"); main()
        schedule(tid, tina, me, "waiting", at(1, 10)); if (url == null) schedule(tid, tina, me, "success", at(-2, 10))
        prefs().edit().putString("speedTestUrl", url).commit()
        val s = start(ScheduleActivity::class.java, Intent().putExtra("userView", true))
        pages(s)[0].list().row(0).findViewById<View>(R.id.btnRoom).performClick(); idle()
        if (url != null) { assertEquals(s.getString(R.string.wifiOnly), msg()); ok() }
        return s
    }

    /** Runs the main looper until [done], for at most 15 s (the speed test takes 3 s). */
    private fun await(done: () -> Boolean) {
        repeat(150) { if (done()) return; Thread.sleep(100); idle() }
        throw AssertionError("timed out")
    }

    private fun review(text: String, stars: Float) {
        dlg().findViewById<EditText>(R.id.etDetail)!!.setText(text)
        dlg().findViewById<RatingBar>(R.id.ratingBar)!!.rating = stars
        dlg().findViewById<View>(R.id.btnSubmit)!!.performClick(); idle()
    }

    private fun send(text: String) {
        dlg().findViewById<EditText>(R.id.detail)!!.setText(text)
        dlg().findViewById<View>(R.id.send_btn)!!.performClick(); idle()
    }

    private fun later() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    private fun dlg() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun text() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun msg() = text()!!
    private fun ok() { dlg().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun pick(i: Int) { dlg().listView.performItemClick(null, i, 0L); idle() }
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.list() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun RecyclerView.row(i: Int): View { scrollToPosition(i); idle(); return findViewHolderForAdapterPosition(i)!!.itemView }
}
