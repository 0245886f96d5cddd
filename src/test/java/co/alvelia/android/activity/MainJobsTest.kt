/*
 * Runs MainActivity and the screens it opens under Robolectric against Firebase Auth, Firestore
 * and Realtime Database, OneSignal, ShortcutBadger and the Play Core fake update manager. setUp
 * clears static and stored state and creates a signed-in profile whose uid every helper and test
 * reuses. Tests change that profile through set, start the main screen with main, and then check
 * tabs, badges, alerts, toasts, stored documents and started intents. Started intents are popped
 * one at a time with next, so each check reads launches in the order they happened.
 */
package co.alvelia.android.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.TestSupport.call
import co.alvelia.android.TestSupport.idle
import co.alvelia.android.TestSupport.newUser
import co.alvelia.android.TestSupport.makeTutor
import co.alvelia.android.activity.Base.PhoneDialogActivity
import co.alvelia.android.activity.Base.WebViewActivity
import co.alvelia.android.activity.Login.LoginActivity
import co.alvelia.android.activity.Message.MessageActivity
import co.alvelia.android.activity.Post.PostActivity
import co.alvelia.android.activity.Profile.PremiumInstructorActivity
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.activity.Profile.SettingActivity
import co.alvelia.android.activity.Profile.UpdateUserInfoActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.activity.Tutor.TutorFormActivity
import co.alvelia.android.fragment.ChatFragment
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.fragment.MoreFragment
import co.alvelia.android.fragment.NotificationFragment
import co.alvelia.android.fragment.PostListFragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.onesignal.OneSignal
import com.onesignal.shortcutbadger.ShortcutBadger
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val fs get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun setUp() {
        FirebaseAuth.reset()
        // MainActivity.me is static and would otherwise carry the previous test's user into this
        // one.
        MainActivity.me = null
        // Written with commit rather than apply, so the value is stored before any screen reads
        // the preferences.
        app.getSharedPreferences("app", 0).edit().putBoolean("firstTimeOpenApp", false).commit()
        uid = newUser("ann@example.com", "Ann Smith")
    }

    /**
     * Updates the profile with the given fields and idles, so the main screen's reaction to the
     * change has run before the next assertion.
     */
    private fun set(vararg f: Pair<String, Any?>) { fs.document("users/$uid").update(hashMapOf(*f)); idle() }
    /**
     * Reads one field of a stored document; a dotted name such as options.emailMessage reaches
     * into a nested map.
     */
    private fun field(path: String, f: String) = fs.document(path).get().result.get(f)
    /**
     * Returns the controller instead of the activity, so tests can drive pause, resume and
     * newIntent later; the extra idle lets start-up work finish first.
     */
    private fun main(i: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, i).setup().also { idle() }
    private fun nav(a: Activity) = a.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
    private fun tab(a: MainActivity, i: Int) { nav(a).getViewAtPosition(i).performClick(); idle() }
    private fun shown(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.contentContainer)!!
    /**
     * The tab's badge text, which is empty when no badge is shown.
     */
    private fun badge(a: Activity, i: Int) = nav(a).getViewAtPosition(i).findViewById<TextView>(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification).text.toString()
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun AlertDialog.ok() { getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Only the rows currently laid out as children of the list, not every item of its adapter.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    /**
     * Clicks the first laid-out row whose title equals the given string; first throws when no row
     * matches.
     */
    private fun moreRow(a: Activity, title: Int) = rows(a).first { it.findViewById<TextView>(R.id.title).text == a.getString(title) }.performClick().also { idle() }
    private fun signIn(email: String) { FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1") }
    /**
     * Calls the server function as the sender, with a fixed display name and an empty image, and
     * returns the chatId from the reply's data map.
     */
    private fun message(from: String, to: String, text: String) = (call("server", "createChatOrSendMessage", "detail" to text,
            "user" to hashMapOf("uid" to from, "name" to "Bob Brown", "imageUrl" to ""), "newChatUser" to hashMapOf("uid" to to))["data"] as Map<*, *>)["chatId"] as String
    private fun rateOnLaunch(stars: Float): MainActivity {
        // A session count of 10 is stored before launch, so the rating dialog is already showing
        // when the main screen comes up.
        app.getSharedPreferences("RatingDialog", 0).edit().putInt("session_count", 10).commit()
        return main().get().also { a ->
            assertTrue(a.ratingDialog.isShowing)
            // Setting the rating bar picks the stars; idle lets the dialog react and show its
            // follow-up alert.
            a.ratingDialog.findViewById<RatingBar>(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)!!.rating = stars
            idle()
        }
    }

    /** B2: the bottom tabs swap the screen's fragment; back returns to the first tab */
    @Test
    fun bottomTabs() {
        val a = main().get()
        // Tabs 1 to 4 each replace the container's fragment with their own class.
        listOf(1 to PostListFragment::class, 2 to ChatFragment::class, 3 to NotificationFragment::class, 4 to MoreFragment::class).forEach { (i, k) ->
            tab(a, i)
            assertEquals(k.java, shown(a).javaClass)
        }
        // Back from the More tab returns to tab 0 and its MainFragment.
        a.onBackPressed(); idle()
        assertEquals(0, nav(a).currentItem)
        assertTrue(shown(a) is MainFragment)
    }

    /** B3: changes to the profile reach the screen at once; a ban shows a notice, then signs out */
    @Test
    fun liveProfileAndBan() {
        val a = main().get()
        // The profile reads as verified once the main screen is up.
        assertEquals(true, field("users/$uid", "verified"))
        set("coins" to 1250, "badges" to hashMapOf("message" to 0, "notification" to 3))
        // Coins of 1250 are shown with grouping as 1,250.
        assertEquals("1,250", a.findViewById<TextView>(R.id.tvCoins).text.toString())
        // A notification count of 3 shows as the badge on tab 3, and the launcher badge is set to
        // the same 3 while the message count is 0.
        assertEquals("3", badge(a, 3))
        assertEquals(3, ShortcutBadger.getCount())
        set("ban" to true)
        // Setting the ban brings up the notice; ok signs out and opens the login screen.
        assertEquals("This account has been banned", alert().message())
        alert().ok()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, next(a).component!!.className)
    }

    /** B3: a signed-in account without a profile is signed out to the login screen */
    @Test
    fun missingProfileSignsOut() {
        // The account exists in Auth but no users document was written for it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dan@example.com", "secret1")
        val a = main().get()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, next(a).component!!.className)
    }

    /** B4: the message badge is recounted from unread, unblocked chats at start and on return */
    @Test
    fun unreadBadgeRecount() {
        // newUser signs in each new account, so after seeding one chat from Bob and one from Carl
        // the test signs back in as Ann.
        val bob = newUser("bob@example.com", "Bob Brown")
        val chat = message(bob, uid, "Hello")
        val carl = newUser("carl@example.com", "Carl Cole")
        val blocked = message(carl, uid, "Spam")
        signIn("ann@example.com")
        // Ann blocks Carl's chat in the Realtime Database.
        FirebaseDatabase.getInstance().reference.child("newChats/$uid/$blocked/users/$uid/isBlock").setValue(true)
        set("badges" to hashMapOf("message" to 5, "notification" to 0))
        val c = main()
        assertEquals(1L, (field("users/$uid", "badges") as Map<*, *>)["message"])
        assertEquals("1", badge(c.get(), 2))
        // Marking Bob's chat read and pausing then resuming recounts to 0, which shows as an empty
        // badge.
        FirebaseDatabase.getInstance().reference.child("newChats/$uid/$chat/users/$uid/isRead").setValue(true)
        c.pause().resume(); idle()
        assertEquals("", badge(c.get(), 2))
    }

    /** B5: the device is registered at start; once in the foreground the user is marked active with the public IP */
    @Test
    fun devicePresence() {
        // A local server on a free port answers every path with a page holding the IP in a span,
        // and the checkIpUrl preference points the app at it.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x -> "<div id='yourip'><h1>IP: <span>10.1.2.3</span></h1></div>".toByteArray().let { x.sendResponseHeaders(200, it.size.toLong()); x.responseBody.use { o -> o.write(it) } } }
            start()
        }
        app.getSharedPreferences("app", 0).edit().putString("checkIpUrl", "http://127.0.0.1:${server.address.port}/").commit()
        set("lastActive" to "")
        main()
        // Start-up registers exactly one device document, tied to this uid and active.
        val device = fs.collection("devices").get().result.documents.single()
        assertEquals(uid, device.get("user"))
        assertEquals(true, device.get("isActive"))
        // The IP arrives asynchronously, so the loop waits up to 100 rounds of 50 ms, idling the
        // main looper each round, and stops as soon as MainActivity.ip is set.
        for (i in 0 until 100) { if (MainActivity.ip != null) break; Thread.sleep(50); idle() }
        server.stop(0)
        assertEquals("10.1.2.3", MainActivity.ip)
        // Runs main-looper tasks due in the next three seconds, so the delayed write of lastActive
        // takes place.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue((field("users/$uid", "lastActive") as String).isNotEmpty())
    }

    /** B6: tapping a push opens the app on the push's target, also when the app is already open */
    @Test
    fun openPushNotification() {
        // Opening a post push starts an activity from the application; that intent launches the
        // main screen, which selects tab 1 and opens PostActivity with post1.
        OneSignal.notificationOpened(JSONObject().put("action", "createPost").put("to", "user").put("id", "post1"), null)
        val push = shadowOf(app).nextStartedActivity
        val c = main(push)
        assertEquals(1, nav(c.get()).currentItem)
        assertEquals("post1", next(c.get()).also { assertEquals(PostActivity::class.java.name, it.component!!.className) }.getStringExtra("postId"))
        OneSignal.notificationOpened(JSONObject().put("action", "followTutor").put("to", "tutor").put("id", "tutor9"), null)
        // A tutor push delivered to the already running screen through newIntent opens
        // TutorActivity with tutor9 and returns the bar to tab 0.
        c.newIntent(shadowOf(app).nextStartedActivity); idle()
        assertEquals("tutor9", next(c.get()).also { assertEquals(TutorActivity::class.java.name, it.component!!.className) }.getStringExtra("tutorId"))
        assertEquals(0, nav(c.get()).currentItem)
    }

    /** B7: an incoming message push sets the launcher badge; it is not shown while its chat is open */
    @Test
    fun incomingPush() {
        val bob = newUser("bob@example.com", "Bob Brown")
        val chat = message(bob, uid, "Hello")
        signIn("ann@example.com")
        main()
        // A newMessage push for the chat, whose data carries a badgeNumber of 4.
        val data = JSONObject().put("action", "newMessage").put("to", "user").put("uid", chat).put("userData", JSONObject().put("badgeNumber", 4))
        // The push is shown, since the result is not null, and the launcher badge takes its
        // badgeNumber.
        assertNotNull(OneSignal.notificationReceived(app, "Bob Brown", "Hello", data))
        assertEquals(4, ShortcutBadger.getCount())
        // With MessageActivity open on that same chat, the same push returns null and is not
        // shown.
        Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java).putExtra("uid", chat)).setup()
        idle()
        assertNull(OneSignal.notificationReceived(app, "Bob Brown", "Again", data))
    }

    /** B8: an available update starts the flexible flow; once downloaded, the snackbar's UPDATE installs it; a failed flow is told */
    @Test
    fun inAppUpdate() {
        // In tests the factory hands back the fake manager; setUpdateAvailable takes the available
        // version code.
        val store = AppUpdateManagerFactory.create(app) as FakeAppUpdateManager
        store.setUpdateAvailable(2)
        val a = main().get()
        // Start-up has requested a flexible update and the fake shows its confirmation.
        assertTrue(store.isConfirmationDialogVisible && store.typeForUpdateInProgress == AppUpdateType.FLEXIBLE)
        // Accepting and completing the download brings up the snackbar, whose UPDATE action starts
        // the install.
        store.userAcceptsUpdate(); store.downloadCompletes(); idle()
        assertEquals("App is ready for update.", a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        a.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(store.isInstallSplashScreenVisible)
        store.installCompletes() // one fake serves the whole run: the other tests find no update
        // A cancelled result under REQUEST_UPDATE_APP is reported as a failure toast.
        shadowOf(a).callOnActivityResult(MainActivity.REQUEST_UPDATE_APP, Activity.RESULT_CANCELED, null)
        assertEquals("App update failed.", ShadowToast.getTextOfLatestToast())
    }

    /** B9: on the tenth session the rating prompt shows; five stars lead to the store page */
    @Test
    fun ratingPrompt() {
        // Five stars lead to the store alert; ok opens the app's market URI and then shows the
        // thanks alert, and the rating dialog closes.
        val a = rateOnLaunch(5f)
        assertEquals("5 Star rating? Please rate us on Play Store.", alert().message())
        alert().ok()
        assertEquals("market://details?id=co.alvelia.android", next(a).dataString)
        assertEquals("Thank you for your support.", alert().message())
        assertFalse(a.ratingDialog.isShowing)
    }

    /** B10: a low rating opens the message dialog; sending starts a chat with the admin and opens the Message tab */
    @Test
    fun sendFeedbackMessage() {
        set("totalCoins" to 100)
        val a = rateOnLaunch(2f)
        alert().ok()
        val d = alert()
        assertEquals("Send Feedback", d.findViewById<TextView>(R.id.title)!!.text.toString())
        val send = d.findViewById<Button>(R.id.send_btn)!!
        // Text of blanks only leaves send disabled.
        d.findViewById<EditText>(R.id.detail)!!.setText("   ")
        assertFalse(send.isEnabled)
        d.findViewById<EditText>(R.id.detail)!!.setText("Please add more subjects")
        send.performClick(); idle()
        assertFalse(d.isShowing)
        // Sending closes the dialog and creates one chat under Ann's newChats node, whose
        // lastMessage is the typed text.
        val chats = FirebaseDatabase.getInstance().reference.child("newChats/$uid").get().result.value as Map<*, *>
        assertEquals("Please add more subjects", (chats.values.single() as Map<*, *>)["lastMessage"])
        // The next intent carries page 2, and a main screen started from it shows ChatFragment.
        val tabs = main(next(a).also { assertEquals(2, it.getIntExtra("page", 0)) }).get()
        assertTrue(shown(tabs) is ChatFragment)
    }

    /** B10: with no coins bought the message dialog is refused with a top-up notice */
    @Test
    fun messageNeedsCoins() {
        val a = rateOnLaunch(1f)
        alert().ok()
        // With no coins bought the refusal is in the alert's title, not in its message.
        assertEquals("Please top up coins first", alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    /** B11: More > Logout asks first, then signs out, marks the device off and shows the login screen */
    @Test
    fun logout() {
        val a = main().get()
        tab(a, 4)
        // Logout asks first; ok signs out, marks the single device inactive and opens the login
        // screen.
        moreRow(a, R.string.logout)
        alert().ok()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(false, fs.collection("devices").get().result.documents.single().get("isActive"))
        assertEquals(LoginActivity::class.java.name, next(a).component!!.className)
    }

    /** B30, B23: the More tab lists a student's rows, opens the own profile and the settings, whose switches save at once */
    @Test
    fun moreMenuAndSettings() {
        val a = main().get()
        tab(a, 4)
        // A student's More tab lists exactly these three rows, in this order.
        assertEquals(listOf(R.string.tutorRegistration, R.string.accountAndSettings, R.string.logout).map { a.getString(it) },
                rows(a).map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The profile header opens ProfileActivity with the user's own uid.
        a.findViewById<View>(R.id.profile).performClick()
        assertEquals(uid, next(a).also { assertEquals(ProfileActivity::class.java.name, it.component!!.className) }.getStringExtra("uid"))
        moreRow(a, R.string.accountAndSettings)
        val s = Robolectric.buildActivity(SettingActivity::class.java, next(a)).setup().get()
        assertEquals("ann@example.com", s.findViewById<TextView>(R.id.tvEmail).text.toString())
        // Toggling the email switch saves false to options.emailMessage at once, without a save
        // button.
        s.findViewById<View>(R.id.switchEmail).performClick(); idle()
        assertEquals(false, field("users/$uid", "options.emailMessage"))
        s.findViewById<View>(R.id.wrapperChangePassword).performClick()
        // The change-password row opens UpdateUserInfoActivity with type password.
        assertEquals("password", next(s).also { assertEquals(UpdateUserInfoActivity::class.java.name, it.component!!.className) }.getStringExtra("type"))
    }

    /** B31: "become a tutor" needs a phone first, then offers the rules page or the tutor form */
    @Test
    fun becomeTutorEntry() {
        val a = main().get()
        tab(a, 4)
        // Without a phone on the profile the row opens PhoneDialogActivity instead of the choice
        // list.
        moreRow(a, R.string.tutorRegistration)
        assertEquals(PhoneDialogActivity::class.java.name, next(a).component!!.className)
        set("phone" to "+66812345678")
        moreRow(a, R.string.tutorRegistration)
        // With a phone set, the row shows a list alert: item 0 opens the rules page in
        // WebViewActivity, and item 1 opens the tutor form.
        alert().listView.performItemClick(null, 0, 0L); idle()
        assertEquals(a.getString(R.string.tutor_rule_title), next(a).also { assertEquals(WebViewActivity::class.java.name, it.component!!.className) }.getStringExtra("title"))
        moreRow(a, R.string.tutorRegistration)
        alert().listView.performItemClick(null, 1, 1L); idle()
        assertEquals(TutorFormActivity::class.java.name, next(a).component!!.className)
    }

    /** B30, B28: a tutor's More tab shows the tutor rows; the premium page shows the plan and opens the package page */
    @Test
    fun premiumInstructorPage() {
        // makeTutor turns the account into a tutor; the credit value is set on the profile
        // together with the premium plan.
        makeTutor()
        set("credit" to 1500, "premium" to hashMapOf("day" to 30, "ticket" to 5, "startAt" to "2024-01-02T10:00:00+07:00", "endAt" to "2024-02-01T10:00:00+07:00"))
        val a = main().get()
        tab(a, 4)
        // Credit of 1500 is shown as 1,500 Credits on the first row, and a tutor sees six rows.
        assertEquals("1,500 Credits", rows(a)[0].findViewById<TextView>(R.id.detail).text.toString())
        assertEquals(6, rows(a).size)
        moreRow(a, R.string.premiumInstructor)
        val p = Robolectric.buildActivity(PremiumInstructorActivity::class.java, next(a)).setup().get()
        // The premium page shows the plan's day and ticket counts, and its package row opens the
        // page named package.
        assertEquals("30", p.findViewById<TextView>(R.id.tvDay).text.toString())
        assertEquals("5", p.findViewById<TextView>(R.id.tvTicket).text.toString())
        p.findViewById<View>(R.id.wrapperPremiumPackage).performClick()
        assertEquals("package", next(p).getStringExtra("pageName"))
    }

    /** B32: the Notification tab lists the log page by page, the next page at the list's end; a post row opens the post */
    @Test
    fun notificationsList() {
        // Nine unread comment notifications are stored, with the badge count set to 9.
        for (i in 1..9) fs.document("users/$uid/notifications/n$i").set(hashMapOf("action" to "commentPost", "type" to "post", "id" to "post$i",
                "detail" to "<b>Bob</b> commented $i", "imageUrl" to "", "read" to false, "timestampCreate" to "2024-01-0${i}T10:00:00.000+07:00"))
        set("badges" to hashMapOf("message" to 0, "notification" to 9))
        val a = main().get()
        tab(a, 3)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling to the last item asks for the next page; afterwards the adapter must hold 10
        // items.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1); idle()
        assertEquals(10, rv.adapter!!.itemCount)
        // Opening the Notification tab clears its badge.
        assertEquals("", badge(a, 3))
        rv.scrollToPosition(0); idle()
        // The top row is the newest notification, and its detail is shown without the bold markup.
        assertEquals("Bob commented 9", rv.getChildAt(0).findViewById<TextView>(R.id.tvDetail).text.toString())
        // A post row opens the post whose id the notification carries.
        rv.getChildAt(0).performClick()
        assertEquals("post9", next(a).getStringExtra("postId"))
    }

    /** B7: a push whose data has no action is shown as it is */
    @Test
    fun pushWithoutAction() {
        // A push whose data has no action is still shown, since the result is not null.
        assertNotNull(OneSignal.notificationReceived(app, "Alvelia", "News", JSONObject().put("to", "user")))
    }
}
