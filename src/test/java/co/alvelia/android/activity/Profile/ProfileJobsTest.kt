/*
 * Robolectric tests of ProfileActivity, EditProfileActivity and WebViewActivity's coins page, run
 * against in-process Firebase Auth, Firestore and Realtime Database. setUp resets auth, clears
 * MainActivity.me, marks the first app opening as done, and creates two users: bob, who is given a
 * description, and uid, created last, whom the assertions treat as the current user. Most tests
 * build MainActivity first and then the screen under test. Helpers write to uid's document and
 * idle, click inside the first RecyclerView row, fill and send the latest message dialog, and find
 * the one chat under newChats/<uid> that includes a given user.
 */
package co.alvelia.android.activity.Profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.TestSupport.call
import co.alvelia.android.TestSupport.idle
import co.alvelia.android.TestSupport.makeTutor
import co.alvelia.android.TestSupport.newUser
import co.alvelia.android.activity.Base.WebViewActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Post.FavoritePostActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.yalantis.ucrop.UCrop
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val fs get() = FirebaseFirestore.getInstance()
    /**
     * Both ids are reassigned by setUp before each test.
     */
    private lateinit var bob: String
    private lateinit var uid: String

    @Before
    fun setUp() {
        FirebaseAuth.reset()
        MainActivity.me = null
        app.getSharedPreferences("app", 0).edit().putBoolean("firstTimeOpenApp", false).commit()
        bob = newUser("bob@example.com", "Bob Brown")
        fs.document("users/$bob").update("description", "Maths tutor")
        uid = newUser("ann@example.com", "Ann Smith")
    }

    /**
     * Null values are written as well (editBareProfile relies on this); idle() lets listening
     * screens see the change.
     */
    private fun set(vararg f: Pair<String, Any?>) { fs.document("users/$uid").update(hashMapOf(*f)); idle() }
    /**
     * Returns the raw stored value, so whole numbers come back as Long, hence the 0L comparison in
     * proofOfPayment.
     */
    private fun field(path: String, f: String) = fs.document(path).get().result.get(f)
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun profile(of: String) = Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("uid", of)).setup().get().also { idle() }
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Only the first row is used, which holds the profile header in these tests.
     */
    private fun click(a: Activity, id: Int) { rows(a).getChildAt(0).findViewById<View>(id).performClick(); idle() }
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Returns the dialog so the caller can check whether sending closed it.
     */
    private fun send(text: String): AlertDialog = alert().also {
        it.findViewById<EditText>(R.id.detail)!!.setText(text)
        it.findViewById<Button>(R.id.send_btn)!!.performClick(); idle()
    }
    /**
     * single() fails unless exactly one chat under newChats/<uid> lists the other user in its
     * users map.
     */
    private fun chatWith(other: String) = (FirebaseDatabase.getInstance().reference.child("newChats/$uid").get().result.value as Map<*, *>).values
            .map { it as Map<*, *> }.single { (it["users"] as Map<*, *>).containsKey(other) }
    /**
     * Creates a job post through the callable function; the price varies with n, so n = 1 gives
     * 301.
     */
    private fun inquiry(n: Int) = call("inquiry", "setInquiry", "user" to hashMapOf("uid" to uid), "subject" to "english", "detail" to "Job number $n",
            "price" to 300 + n, "location" to hashMapOf("countryCode" to "TH", "country" to "Thailand"), "student" to hashMapOf("gender" to "male", "age" to 8),
            "teacher" to hashMapOf("gender" to "any", "ages" to hashMapOf("min" to 0, "max" to 0)),
            "schedule" to hashMapOf("days" to arrayListOf("mon"), "duration" to 1.0, "times" to hashMapOf("start" to "10:00", "end" to "11:00")))

    /** B18: one's own profile shows the header and one's job posts, the next page at the list's end */
    @Test
    fun ownProfileWithJobs() {
        for (n in 1..9) inquiry(n)
        main()
        val p = profile(uid)
        assertEquals("Ann Smith", p.supportActionBar!!.title)
        // The user's own profile hides the option icon and shows the edit wrapper in the header.
        assertEquals(View.GONE, p.findViewById<View>(R.id.ivOption).visibility)
        assertEquals(View.VISIBLE, rows(p).getChildAt(0).findViewById<View>(R.id.wrapperEdit).visibility)
        // Ten items are expected after nine posts; scrolling to position 9, the end of the list,
        // loads more, and the count becomes eleven.
        assertEquals(10, rows(p).adapter!!.itemCount)
        rows(p).scrollToPosition(9); idle()
        assertEquals(11, rows(p).adapter!!.itemCount)
    }

    /** B18, B21: another user's profile shows their name and description; the favourites row opens their favourite posts */
    @Test
    fun otherProfileAndFavourites() {
        main()
        val p = profile(bob)
        assertEquals("Bob Brown", p.supportActionBar!!.title)
        assertEquals("Maths tutor", rows(p).getChildAt(0).findViewById<TextView>(R.id.tvDescription).text.toString())
        // Another user's profile shows the option icon, which reportUser uses to reach the report
        // dialog.
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.ivOption).visibility)
        click(p, R.id.layoutFavoritePost)
        // The started FavoritePostActivity gets the profile owner's id as userId.
        assertEquals(bob, next(p).also { assertEquals(FavoritePostActivity::class.java.name, it.component!!.className) }.getStringExtra("userId"))
    }

    /** B19, B10: a coach (a tutor with a video) messages the user from the profile: the chat is made and the Message tab opens */
    @Test
    fun messageThisUser() {
        // makeTutor with a video makes the current user a coach, the condition checked in
        // messageNeedsCoach.
        makeTutor(video = "abcdef123"); set("totalCoins" to 50)
        main()
        val p = profile(bob)
        click(p, R.id.btnMessage)
        // The dialog closes after a send.
        assertFalse(send("Hello Bob").isShowing)
        assertEquals("Hello Bob", chatWith(bob)["lastMessage"])
        // The next started activity carries page 2, the Message tab.
        assertEquals(2, next(p).getIntExtra("page", 0))
    }

    /** B19: only coaches may message from a profile; others are told to upload a video first */
    @Test
    fun messageNeedsCoach() {
        main()
        click(profile(bob), R.id.btnMessage)
        // Without a video, a toast appears instead of the message dialog.
        assertEquals(app.getString(R.string.uploadVideoFirst), ShadowToast.getTextOfLatestToast())
    }

    /** B20: reporting a user sends the report to the admin */
    @Test
    fun reportUser() {
        set("totalCoins" to 50)
        main()
        val p = profile(bob)
        p.findViewById<View>(R.id.ivOption).performClick()
        // The first entry of the option list opens the report dialog.
        alert().listView.performItemClick(null, 0, 0L); idle()
        assertEquals("Report this user?", alert().findViewById<TextView>(R.id.title)!!.text.toString())
        send("Bob asked me to pay outside the app")
        // The report is stored as a chat with that admin id, and its text becomes the lastMessage.
        assertEquals("Bob asked me to pay outside the app", chatWith("adminuidabcd1234")["lastMessage"])
    }

    /** B22: editing one's profile, birthday from the date picker, saves it and closes the screen */
    @Test
    fun editOwnProfile() {
        main()
        val p = profile(uid)
        click(p, R.id.ivEdit)
        val e = Robolectric.buildActivity(EditProfileActivity::class.java, next(p)).setup().get().also { idle() }
        // The stored birthday is shown formatted as month, day and year.
        assertEquals("Mar 05, 1990", e.findViewById<EditText>(R.id.etBirthday).text.toString())
        assertTrue(e.findViewById<RadioButton>(R.id.female).isChecked)
        e.findViewById<EditText>(R.id.etName).setText("Ann Smithers")
        e.findViewById<View>(R.id.etBirthday).performClick(); idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2001, 2, 7); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        assertEquals("Mar 07, 2001", e.findViewById<EditText>(R.id.etBirthday).text.toString())
        e.findViewById<View>(R.id.male).performClick()
        e.findViewById<View>(R.id.save).performClick(); idle()
        assertTrue(e.isFinishing)
        assertEquals("Ann Smithers", field("users/$uid", "name"))
        assertEquals("2001-03-07", field("users/$uid", "birthday"))
        assertEquals("male", field("users/$uid", "gender"))
    }

    /** B29: a proof of payment is uploaded and sent; the request stays pending and no coins are given */
    @Test
    fun proofOfPayment() {
        main()
        val w = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
                .putExtra("title", "Coins").putExtra("url", "about:blank").putExtra("pageName", "coins")).setup().get()
        // The coins page shows the payment button.
        assertEquals(View.VISIBLE, w.findViewById<View>(R.id.btnPayment).visibility)
        w.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting with no image is refused with an alert.
        assertEquals("กรุณาใส่รูปหลักฐานการชำระเงิน", alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        val slip = File(app.filesDir, "slip.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Simulates a finished uCrop result whose output URI points at the slip file.
        shadowOf(w).callOnActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(slip)))
        idle()
        w.findViewById<EditText>(R.id.etPhone).setText("0812345678")
        // Signed out, the submit is refused and the screen stays open after ok.
        FirebaseAuth.getInstance().signOut()
        w.findViewById<View>(R.id.btnSubmit).performClick(); idle()
        assertEquals("Please sign in first", alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(w.isFinishing)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        w.findViewById<View>(R.id.btnSubmit).performClick(); idle()
        // Exactly one request must exist; it stays pending with the phone typed, and no coins are
        // added.
        val req = fs.collection("moneyRequests").get().result.documents.single()
        assertEquals("pending", req.get("status"))
        assertEquals("0812345678", req.get("phone"))
        assertEquals(0L, field("users/$uid", "coins"))
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(w.isFinishing)
        // An empty grant result for request code 123 is handled as a refusal and shows the toast.
        w.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
        assertEquals("Can't access your photos", ShadowToast.getTextOfLatestToast())
    }

    /** B18: a closed profile screen no longer follows the user's document */
    @Test
    fun closedProfileStopsListening() {
        main()
        val c = Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("uid", bob)).setup()
        idle()
        // After destroy, a later rename must not reach the title, which shows the document
        // listener was removed.
        c.pause().stop().destroy()
        fs.document("users/$bob").update("name", "Bob Renamed"); idle()
        assertEquals("Bob Brown", c.get().supportActionBar!!.title)
    }

    /** B22: a profile stored without image, gender or phone opens with female chosen; it saves once an image is uploaded */
    @Test
    fun editBareProfile() {
        set("imageUrl" to null, "gender" to null, "phone" to null)
        main()
        // Built without extras, so the screen edits the current user's own document.
        val e = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get().also { idle() }
        // A missing gender shows female as chosen.
        assertTrue(e.findViewById<RadioButton>(R.id.female).isChecked)
        e.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
        assertEquals("Can't access your photos", ShadowToast.getTextOfLatestToast())
        e.findViewById<View>(R.id.save).performClick(); idle()
        // Saving is refused while imageUrl is missing.
        assertEquals("Missing field: imageUrl", alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val photo = File(app.filesDir, "me.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The cropped image supplies the missing imageUrl, so the next save succeeds.
        shadowOf(e).callOnActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(photo)))
        idle()
        e.findViewById<View>(R.id.save).performClick(); idle()
        assertTrue(e.isFinishing)
        // The null phone is saved as an empty string.
        assertEquals("", field("users/$uid", "phone"))
    }
}
