/*
 * Drives the job-post screens end to end under Robolectric. Accounts and jobs are made through
 * TestSupport's backend calls, then MainActivity, the jobs list fragment, the create form, its
 * picker screens and the detail screen are built and clicked one at a time. Screens started for a
 * result are not linked to their caller, so the tests read each started intent and hand the result
 * back themselves. After every click they run idle(), so queued listeners finish before asserting.
 * Assertions check both the texts on screen and the data stored in Firestore or the Realtime
 * Database.
 */
package co.alvelia.android.activity.Inquiry

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.TestSupport.call
import co.alvelia.android.TestSupport.idle
import co.alvelia.android.TestSupport.result
import co.alvelia.android.TestSupport.makeTutor
import co.alvelia.android.TestSupport.newUser
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.PremiumInstructorActivity
import co.alvelia.android.activity.Tutor.CategoryActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.activity.Tutor.TutorCountryActivity
import co.alvelia.android.fragment.InquiryListFragment
import co.alvelia.android.model.Inquiry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InquiryJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the task's result at once, which assumes the read has already completed.
     */
    private fun doc(path: String) = FirebaseFirestore.getInstance().document(path).get().result

    @Before
    fun setUp() {
        // Every test starts signed out, and the static MainActivity.me user is cleared so no user
        // carries over from an earlier test.
        FirebaseAuth.reset()
        MainActivity.me = null
        // Stores firstTimeOpenApp as false under the "app" preferences before any screen starts.
        app.getSharedPreferences("app", 0).edit().putBoolean("firstTimeOpenApp", false).commit()
    }

    @After
    fun tearDown() {
        FirebaseAuth.reset()
        MainActivity.me = null
    }


    /** A job post of the signed-in user, made through the backend; returns its id. */
    @Suppress("UNCHECKED_CAST")
    private fun job(): String = ((call("inquiry", "setInquiry", "user" to hashMapOf("uid" to FirebaseAuth.getInstance().currentUser!!.uid),
            "subject" to "english", "schedule" to hashMapOf("days" to arrayListOf("sat"), "duration" to 2.0, "times" to hashMapOf<String, Any?>()),
            "location" to hashMapOf("countryCode" to "TH", "country" to "Thailand", "zipcode" to "10330", "state" to "Bangkok"), "price" to 300,
            "detail" to "Conversation practice", "teacher" to hashMapOf("gender" to "any", "ages" to hashMapOf("min" to 0, "max" to 0)),
            "student" to hashMapOf("gender" to "female", "age" to 30))["data"] as Map<String, Map<String, Any?>>)["inquiry"]!!["id"] as String)

    /**
     * Clearing the started activities drops whatever launch opened, so a later nextStartedActivity
     * sees only what the test's own clicks start.
     */
    private fun main(i: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { idle(); shadowOf(it).clearNextStartedActivities() }
    /**
     * single() fails the test when the "main" fragment has zero or several job lists among its
     * children.
     */
    private fun jobs(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("main")!!.childFragmentManager.fragments.filterIsInstance<InquiryListFragment>().single()
    private fun list(v: View): RecyclerView = v.findViewById<RecyclerView>(R.id.recyclerView).apply {
        // The 6000-pixel height lets every row bind, so findViewHolderForAdapterPosition finds the
        // rows. Three passes with idle() between let updates posted during one pass be laid out by
        // the next.
        repeat(3) { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 6000); idle() }
    }

    /**
     * The !! fails the test when that position has no bound row.
     */
    private fun row(v: View, i: Int): View = list(v).findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Casting fails if the latest dialog is not an AlertDialog, for example the report dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun pick(item: Int) { dialog().listView.performItemClick(null, item, 0L); idle() }
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Builds the next screen from the started intent itself, so its extras reach the new activity.
     */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): T = shadowOf(from).nextStartedActivity.let {
        assertEquals(cls.name, it.component!!.className)
        Robolectric.buildActivity(cls, it).setup().get().also { idle() }
    }


    /** The create form opened by the list's FAB, filled through its pickers (schedule: Mon+Wed, 2 hr., 06:00). */
    private fun form(main: MainActivity, zipcode: String, rate: String): Pair<InquiryFormActivity, Intent> {
        jobs(main).requireView().findViewById<View>(R.id.fabCreate).performClick()
        // The request intent is kept so the form's result can later be delivered back to main
        // under it.
        val req = shadowOf(main).nextStartedActivityForResult.intent
        val form = Robolectric.buildActivity(InquiryFormActivity::class.java, req).setup().get().also { idle() }
        form.click(R.id.etSubject)
        // Each picker screen is run through result(), which builds it, lets the lambda choose and
        // returns its result to the form.
        result(form, CategoryActivity::class.java) { it.onCategoryClicked("language", "english") }
        form.click(R.id.etDateTime)
        result(form, InquiryFormDateTimeActivity::class.java) {
            it.click(R.id.cbMon); it.click(R.id.cbWed)
            it.click(R.id.cvDuration); pick(2)
            it.click(R.id.cvTime); pick(1)
            // Finishing the schedule screen is what sets its result, as the recreate test also
            // relies on.
            it.finish()
        }
        form.click(R.id.etCountry)
        result(form, TutorCountryActivity::class.java) { it.onCountryClicked("Thailand") }
        form.findViewById<EditText>(R.id.etZipcode).apply { requestFocus(); setText(zipcode) }
        // Focusing the rate field takes focus from the zipcode field; the rules test relies on the
        // zipcode check running then.
        form.findViewById<EditText>(R.id.etRate).apply { requestFocus(); setText(rate) }
        idle()
        form.click(R.id.etTeacherGender); pick(2)
        form.click(R.id.etTeacherMinAge); pick(0)
        form.click(R.id.etTeacherMaxAge); pick(8)
        form.findViewById<EditText>(R.id.etDetail).setText("Conversation practice for a beginner")
        // Returns the form unsubmitted, so callers can check or change fields first.
        return form to req
    }

    /** I3, I4, I1: a student posts a job with a schedule; the jobs page shows it */
    @Test
    fun createJobWithSchedule() {
        // newUser signs the new account in, so Ann is the current user for the rest of this test.
        val ann = newUser("ann@x.io", "Ann")
        val main = main()
        val (form, fab) = form(main, "10330", "300")
        assertEquals("Mon, Wed (06:00-08:00)", form.findViewById<EditText>(R.id.etDateTime).text.toString())
        form.click(R.id.btnSubmit)
        // Submitting starts a screen whose "uid" extra is the poster's uid.
        assertEquals(ann, shadowOf(form).nextStartedActivity.getStringExtra("uid"))
        // The form's result must reach main by hand before the list reloads.
        shadowOf(main).receiveResult(fab, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        idle()
        // Row 0 is the only job, the one just posted.
        val r = row(jobs(main).requireView(), 0)
        assertEquals("Mon, Wed (06:00-08:00)", r.text(R.id.tvDatetime))
        assertEquals("Bangkok (Thailand)", r.text(R.id.tvLocation))
        assertEquals("Female (25-)", r.text(R.id.tvRequirement))
        val saved = FirebaseFirestore.getInstance().collection("inquiries").get().result.documents.single()
        // Times are stored as a start/end map; the end is start plus duration, 06:00 + 2 hours =
        // 08:00.
        assertEquals(mapOf("start" to "06:00", "end" to "08:00"), saved.get("schedule.times"))
        // Days are stored in lower case in the order picked.
        assertEquals(listOf("mon", "wed"), saved.get("schedule.days"))
        assertEquals("female", saved.get("student.gender"))
    }

    /** I3 rules: an empty teacher gender asks to fill the form (it crashed); an unknown Thai zipcode is cleared; a rate not a multiple of 10 is refused */
    @Test
    fun createJobRules() {
        newUser("ann@x.io", "Ann")
        val main = main()
        jobs(main).requireView().findViewById<View>(R.id.fabCreate).performClick()
        // An untouched form is submitted to hit the empty-field check first.
        val empty = Robolectric.buildActivity(InquiryFormActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        empty.click(R.id.btnSubmit)
        assertEquals(empty.getString(R.string.alertEmptyFillForm), message())
        // 99999 is the unknown zipcode and 255 the rate that is not a multiple of ten.
        val form = form(main, "99999", "255").first
        assertEquals("", form.findViewById<EditText>(R.id.etZipcode).text.toString())
        form.findViewById<EditText>(R.id.etZipcode).apply { requestFocus(); setText("10110") }
        form.findViewById<EditText>(R.id.etRate).requestFocus()
        // The focus change and idle() let the new zipcode be checked before submitting.
        idle()
        form.click(R.id.btnSubmit)
        assertEquals(form.getString(R.string.alertPriceCantDivideByTen), message())
        // No refused attempt may leave an inquiry document behind.
        assertTrue(FirebaseFirestore.getInstance().collection("inquiries").get().result.isEmpty)
    }

    /** I5, I6: a tutor opens a job from the list, applies (unlocking the student) and opens the student's profile */
    @Test
    fun tutorAppliesAndOpensStudent() {
        val ann = newUser("ann@x.io", "Ann")
        val id = job()
        // Tom signs up after Ann has posted, so the job is Ann's and the screens below run as Tom.
        val tom = newUser("tom@x.io", "Tom")
        makeTutor()
        val main = main()
        row(jobs(main).requireView(), 0).performClick()
        val detail = open(main, InquiryDetailActivity::class.java)
        val body = detail.findViewById<View>(R.id.contentContainer)
        // In the detail body, row 2 is the teachers header; before anyone applies it shows the
        // no-applicant text.
        assertEquals(detail.getString(R.string.noApplicant), row(body, 2).text(R.id.tvTeacher))
        detail.click(R.id.btnAction)
        assertEquals(detail.getString(R.string.confirmApplyJob), message())
        ok()
        // After applying, the same action button opens the student's profile.
        assertEquals(detail.getString(R.string.openStudentProfile), detail.findViewById<TextView>(R.id.btnAction).text.toString())
        // Row 3 is the first applicant.
        assertEquals("Tom", row(body, 3).text(R.id.tvName))
        val head = row(body, 2)
        // The header's title and count are joined here into one string to compare.
        assertEquals("Teachers (1)", head.text(R.id.tvTeacher) + " " + head.text(R.id.tvTeacherCount))
        assertEquals(View.VISIBLE, head.findViewById<View>(R.id.tvTeacherCount).visibility)
        detail.click(R.id.btnAction)
        assertEquals(ann, shadowOf(detail).nextStartedActivity.getStringExtra("uid"))
        @Suppress("UNCHECKED_CAST")
        assertEquals(tom, (doc("inquiries/$id").get("applicants") as List<Map<String, Any?>>).single()["uid"])
    }

    /** I5 from a notification (id only), I8, I7: the owner opens the job from the "applied" notification, views the applicant and chooses him */
    @Test
    fun ownerChoosesTeacherFromNotification() {
        val ann = newUser("ann@x.io", "Ann")
        val id = job()
        val tom = newUser("tom@x.io", "Tom")
        val tid = makeTutor()
        // Tom applies through the backend directly, which creates Ann's "applied" notification.
        call("inquiry", "applyToTeach", "userId" to tom, "inquiryId" to id)
        // Signs back in as Ann, the owner, before the notification is opened.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@x.io", "secret1").result
        val n = FirebaseFirestore.getInstance().collection("users/$ann/notifications").get().result.documents.single()
        // Only action, to and id are passed, so the detail screen must load the job by id.
        OneSignal.notificationOpened(JSONObject(mapOf("action" to n.getString("action"), "to" to n.getString("to"), "id" to n.getString("id"))), null)
        // Opening the notification starts MainActivity from the application, so the intent is read
        // from the app.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        val detail = open(main, InquiryDetailActivity::class.java)
        // No "inquiry" extra means the job shown was fetched by id, not handed over.
        assertFalse(detail.intent.hasExtra("inquiry"))
        assertEquals(id, detail.inquiry!!.id)
        val body = detail.findViewById<View>(R.id.contentContainer)
        // Row 0 is the status row; a job with an applicant shows approved.
        assertEquals(detail.getString(R.string.approved), row(body, 0).text(R.id.tvStatus))
        row(body, 3).click(R.id.wrapperTeacher)
        // Tapping the applicant opens TutorActivity for the tutor id makeTutor returned.
        shadowOf(detail).nextStartedActivity.let { assertEquals(TutorActivity::class.java.name, it.component!!.className); assertEquals(tid, it.getStringExtra("tutorId")) }
        row(body, 3).click(R.id.btnChoose)
        ok()
        // After confirming, the chosen mark shows, the status becomes success and the option icon
        // is hidden, and Firestore stores success true.
        assertEquals(View.VISIBLE, row(body, 3).findViewById<View>(R.id.btnChose).visibility)
        assertEquals(detail.getString(R.string.success), row(body, 0).text(R.id.tvStatus))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ivOption).visibility)
        assertEquals(true, doc("inquiries/$id").get("success"))
    }

    /** I7: a refused choice (the job was closed meanwhile) shows the server's message */
    @Test
    fun refusedChoiceIsShown() {
        newUser("ann@x.io", "Ann")
        val id = job()
        val tom = newUser("tom@x.io", "Tom")
        makeTutor()
        call("inquiry", "applyToTeach", "userId" to tom, "inquiryId" to id)
        // Back as Ann, the owner, with her uid taken from the sign-in result.
        val ann = FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@x.io", "secret1").result.user!!.uid
        val main = main()
        row(jobs(main).requireView(), 0).performClick()
        val detail = open(main, InquiryDetailActivity::class.java)
        // The job is closed after the detail screen has loaded, so the screen still offers the
        // choose button.
        call("inquiry", "removeOrCloseInquiry", "userId" to ann, "inquiryId" to id)
        row(detail.findViewById(R.id.contentContainer), 3).click(R.id.btnChoose)
        ok()
        // The dialog shows the server's own error text.
        assertEquals("This job is no longer open", message())
    }

    /** I9: the owner deletes a job nobody applied to; the screen closes */
    @Test
    fun ownerDeletesJob() {
        newUser("ann@x.io", "Ann")
        val id = job()
        val main = main()
        row(jobs(main).requireView(), 0).performClick()
        val detail = open(main, InquiryDetailActivity::class.java)
        // The owner gets no action button, so the option menu is the only way to delete.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnAction).visibility)
        detail.click(R.id.ivOption)
        assertEquals(detail.getString(R.string.delete), dialog().listView.adapter.getItem(0).toString())
        pick(0)
        ok()
        // A successful delete finishes the screen.
        assertTrue(detail.isFinishing)
        // The document still exists afterwards, with delete set to true.
        assertEquals(true, doc("inquiries/$id").get("delete"))
    }

    /** I10: reporting a job (coins bought) sends the message to the admin */
    @Test
    fun reportJob() {
        newUser("ann@x.io", "Ann")
        job()
        // Vic is signed in and not the owner, so the option menu offers Report.
        val vic = newUser("vic@x.io", "Vic")
        val main = main()
        row(jobs(main).requireView(), 0).performClick()
        val detail = open(main, InquiryDetailActivity::class.java)
        // Coins are set after the screen opened; idle() lets its listener see the new total before
        // the report.
        FirebaseFirestore.getInstance().document("users/$vic").update("totalCoins", 5)
        idle()
        detail.click(R.id.ivOption)
        assertEquals(detail.getString(R.string.report), dialog().listView.adapter.getItem(0).toString())
        pick(0)
        val d = ShadowDialog.getLatestDialog()
        assertEquals(detail.getString(R.string.titleInquiryReportDialog), d.findViewById<TextView>(R.id.title).text.toString())
        d.findViewById<EditText>(R.id.detail).setText("Fake job")
        d.findViewById<View>(R.id.send_btn).performClick()
        idle()
        // Sending starts a screen with "page" extra 2.
        assertEquals(2, shadowOf(detail).nextStartedActivity.getIntExtra("page", 0))
        // The report text must appear under Vic's entry in newChats.
        assertTrue(FirebaseDatabase.getInstance().reference.child("newChats/$vic").get().result.toString().contains("Fake job"))
    }

    /** I4: the schedule screen keeps a loaded schedule when recreated; a start time without an end is not shown (closing crashed) */
    @Test
    fun scheduleScreenKeepsLoadedSchedule() {
        // Runs once with a full time and once with a start but no end.
        for (end in listOf("08:00", null)) {
            val s = Inquiry.Schedule().apply { days = listOf("sat"); duration = 2.0; times = Inquiry.Schedule.Time().apply { start = "06:00"; this.end = end } }
            val c = Robolectric.buildActivity(InquiryFormDateTimeActivity::class.java, Intent().putExtra("inquiryDatetime", s)).setup()
            // Recreating checks that the schedule from the intent survives a configuration change.
            c.recreate()
            // Finishing sets the result read next.
            c.get().finish()
            val got = shadowOf(c.get()).resultIntent.getParcelableExtra<Inquiry.Schedule>("data")!!
            // With end "08:00" the result is [2.0, "06:00", "08:00"]; with end null it is [2.0,
            // null, null], since a start without an end is dropped.
            assertEquals(listOf(2.0, end?.let { "06:00" }, end), listOf(got.duration, got.times!!.start, got.times!!.end))
        }
    }

    /** I2: a tutor's applied jobs from the premium screen: none found, then after applying and two quick refreshes the job once, still the applied list after the screen is recreated */
    @Test
    fun appliedJobs() {
        newUser("ann@x.io", "Ann")
        val id = job()
        // Two jobs exist, but Tom applies only to the first.
        job()
        val tom = newUser("tom@x.io", "Tom")
        makeTutor()
        // MainActivity is launched once before the premium screen; its result is not used.
        main()
        val premium = Robolectric.buildActivity(PremiumInstructorActivity::class.java).setup().get()
        premium.click(R.id.wrapperAppliedJobs)
        val c = Robolectric.buildActivity(AppliedInquiryActivity::class.java, shadowOf(premium).nextStartedActivity).setup()
        idle()
        val f = c.get().supportFragmentManager.fragments.filterIsInstance<InquiryListFragment>().single()
        // Before applying, row 0 is a plain TextView holding the not-found text.
        assertEquals(app.getString(R.string.instructor_applied_job_not_found), (row(f.requireView(), 0) as TextView).text.toString())
        call("inquiry", "applyToTeach", "userId" to tom, "inquiryId" to id)
        f.reloadData()
        // Two reloads back to back must not list the job twice.
        f.reloadData()
        idle()
        // After the reloads, row 1 is a TextView with empty text.
        assertEquals("", (row(f.requireView(), 1) as TextView).text.toString())
        repeat(2) {
            // The fragment is looked up again on each pass, since recreating the activity replaces
            // it.
            val shown = c.get().supportFragmentManager.fragments.filterIsInstance<InquiryListFragment>().single().requireView()
            assertEquals(View.GONE, shown.findViewById<View>(R.id.fabCreate).visibility)
            // Two rows, before and after recreation; the create button stays hidden on this list.
            assertEquals(2, list(shown).adapter!!.itemCount)
            c.recreate()
            idle()
        }
    }
}
