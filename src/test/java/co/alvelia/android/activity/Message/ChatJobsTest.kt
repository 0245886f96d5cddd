/*
 * Robolectric tests that drive the chat screens end to end: each test seeds users and chats
 * through `TestSupport` server calls, signs in, opens screens through `start` and checks both the
 * views and the Realtime Database or Firestore contents. The helpers share state. `open` collects
 * every started controller so `signIn` can tear them down, and `t`, `s` and `tutorId` hold ids
 * that later paths and extras are built from. `chatWith` and `send` act as whoever `currentUser`
 * is at call time, so `asUser` or `signIn` must come first. UI steps are followed by `idle()`
 * before anything is asserted.
 */
package co.alvelia.android.activity.Message

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.TestSupport
import co.alvelia.android.activity.Base.PhotoViewerActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.activity.Tutor.ScheduleActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.fragment.ChatFragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * Every controller built by `start` lands here. `signIn` destroys them newest first, and tests
     * that close one screen early remove it with `removeAt` so it is not destroyed twice.
     */
    private val open = ArrayList<ActivityController<*>>()
    /**
     * A getter, so each use calls `getInstance()` again instead of holding one instance from
     * construction.
     */
    private val fs get() = FirebaseFirestore.getInstance()
    /**
     * User ids of the tutor (`t`) and the student (`s`). They stay empty until `pair` or `user`
     * assigns them, and they are spliced into database paths such as `newChats/$t/...`.
     */
    private var t = ""
    private var s = ""
    private var tutorId = ""

    @Before
    fun fresh() = FirebaseAuth.reset()

    private fun idle() = TestSupport.idle()
    /**
     * The controller is added to `open` before `setup()`, so a screen whose setup throws is still
     * torn down later by `signIn`.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent? = null): T =
            Robolectric.buildActivity(c, i).also { open += it }.setup().get().also { idle() }
    /**
     * `nextStartedActivity` consumes the intent. The intent's target must be class `c`, and it is
     * then started for real with that same intent, so its extras reach the new screen.
     */
    private fun <T : Activity> next(from: Activity, c: Class<T>): T =
            shadowOf(from).nextStartedActivity.let { assertEquals(c.name, it.component!!.className); start(c, it) }
    /** Hands the result of [to] (started for result by [from]) back to [from]. */
    private fun back(from: Activity, to: Activity) =
            shadowOf(from).receiveResult(shadowOf(from).nextStartedActivityForResult.intent, shadowOf(to).resultCode, shadowOf(to).resultIntent).also { idle() }

    /** Signs in as another user, the last one's screens closed (unless [close] is false), statics loaded by MainActivity. */
    private fun signIn(email: String, tab: Int = 2, close: Boolean = true): MainActivity {
        // `runCatching` keeps one failing teardown from skipping the remaining screens.
        if (close) open.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // The list is cleared even when `close` is false. The old screens stay alive, as
        // `sendTextReadReceiptAndTyping` needs for the tutor's typing state, but a later `signIn`
        // no longer destroys them.
        open.clear()
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        // The tests read the chat list after the default click on tab 2, and
        // `messageTutorThenOpenChatFromList` starts on tab 0.
        return start(MainActivity::class.java).also { it.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(tab).performClick(); idle() }
    }

    /**
     * Creates the account, then merges `phone`, `totalCoins` 100 and the extra `fields` into
     * `users/<uid>`. Because `hashMapOf` keeps the last duplicate key, a field passed here
     * overrides those defaults. `coins`, read by `coins()`, is a separate field that only callers
     * set.
     */
    private fun user(email: String, name: String, vararg fields: Pair<String, Any>): String = TestSupport.newUser(email, name).also {
        fs.document("users/$it").update(hashMapOf("phone" to "+66800000000", "totalCoins" to 100, *fields))
    }

    /**
     * Switches the acting user without opening or closing any screen, unlike `signIn`.
     */
    private fun asUser(email: String) = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
    /**
     * Opens or continues a chat from the current user to `to`. It returns `data.chatId`, and the
     * casts throw if the response lacks either key.
     */
    private fun chatWith(to: String, text: String = "Hi") = (TestSupport.call("server", "createChatOrSendMessage", "detail" to text,
            "user" to hashMapOf("uid" to FirebaseAuth.getInstance().currentUser!!.uid), "newChatUser" to hashMapOf("uid" to to))["data"] as Map<*, *>)["chatId"] as String
    private fun send(chat: String, vararg f: Pair<String, Any?>) =
            TestSupport.call("server", "sendMessage", "chatUid" to chat, "user" to hashMapOf("uid" to FirebaseAuth.getInstance().currentUser!!.uid), *f)

    /** Tutor Tina and student Sam, whose chat Sam opened with "Hi"; Sam is signed in. Returns the chat id. */
    private fun pair(vararg samFields: Pair<String, Any>): String {
        t = user("tina@x.io", "Tina Tutor")
        // The tutor record is made right after the tutor account and before the student's.
        // `tutorId` is what tutor pages are later opened with.
        tutorId = TestSupport.makeTutor()
        s = user("sam@x.io", "Sam Student", *samFields)
        // The chat starts with the default text "Hi", which is why tests expect "Hi" as row 0 of a
        // conversation.
        return chatWith(t)
    }

    private fun conversation(chat: String) = start(MessageActivity::class.java, Intent().putExtra("uid", chat))
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks list item `i` of the newest dialog, passing a null view and id 0.
     */
    private fun pick(i: Int) = dialog().listView.performItemClick(null, i, 0).also { idle() }
    private fun ok() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }
    /**
     * Measures and lays out the list at 480 px wide and `h` tall so the RecyclerView binds its
     * children without a window. The default of 8000 fits whole chats, and the paging tests pass
     * 800 to get a short viewport. Only children holding a `text`, `profileName` or `name` view
     * are kept, so other item kinds drop out.
     */
    private fun rows(rv: RecyclerView, h: Int = 8000): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, h)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
                .filter { v -> listOf(R.id.text, R.id.profileName, R.id.name).any { v.findViewById<View>(it) != null } }
    }
    private fun texts(rv: RecyclerView, id: Int = R.id.text) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.listView)
    private fun chats(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    private fun type(a: Activity, text: String) = a.findViewById<EditText>(R.id.inputChat).setText(text).also { idle() }
    /**
     * Reads `.result` directly, so the value depends on the `get()` task having already completed.
     */
    private fun rt(path: String) = FirebaseDatabase.getInstance().getReference(path).get().result.value
    /** The newest message of a chat and its key. */
    @Suppress("UNCHECKED_CAST")
    private fun last(chat: String) = (rt("messages/$chat") as Map<String, Map<String, Any?>>).toSortedMap().entries.last()
    /**
     * Reads `coins`, not the `totalCoins` that `user` sets. The `Number` cast throws if the field
     * is absent, so booking tests pass `coins` to `pair`.
     */
    private fun coins(uid: String) = (fs.document("users/$uid").get().result.get("coins") as Number).toInt()

    /** E1, E2: message a tutor from the tutor page; the chat is listed for both users and opens */
    @Test
    fun messageTutorThenOpenChatFromList() {
        user("tina@x.io", "Tina Tutor")
        tutorId = TestSupport.makeTutor()
        user("sam@x.io", "Sam Student")
        // Starts on tab 0 rather than the default chat tab, since the test goes through the tutor
        // page first.
        signIn("sam@x.io", 0)
        val tutorPage = start(TutorActivity::class.java, Intent().putExtra("tutorId", tutorId))
        tutorPage.findViewById<View>(R.id.btnMessage).performClick()
        dialog().findViewById<EditText>(R.id.detail)!!.setText("Hello, lessons?")
        dialog().findViewById<View>(R.id.send_btn)!!.performClick()
        idle()
        // Sending from the tutor page's dialog is expected to start `MainActivity`. `next` checks
        // that and starts it.
        val main = next(tutorPage, MainActivity::class.java)
        assertEquals(listOf("Tina Tutor"), texts(chats(main), R.id.profileName))
        assertEquals(listOf("Hello, lessons?"), texts(chats(main), R.id.lastMessage))
        rows(chats(main))[0].performClick()
        val chat = next(main, MessageActivity::class.java)
        assertEquals("Tina Tutor", chat.supportActionBar!!.title)
        assertEquals(listOf("Hello, lessons?"), texts(list(chat)))
        // Signing in as the tutor closes the student's screens; her list then shows the student's
        // name.
        assertEquals(listOf("Sam Student"), texts(chats(signIn("tina@x.io")), R.id.profileName))
    }

    /** E4, E5: send a text; the tutor reads it while typing; the student sees it read and the typing sign */
    @Test
    fun sendTextReadReceiptAndTyping() {
        val chat = pair()
        signIn("sam@x.io")
        val mine = conversation(chat)
        // With the input empty, the send button does not take clicks.
        assertFalse(mine.findViewById<View>(R.id.submitChat).isClickable)
        type(mine, "Are you free?")
        mine.findViewById<View>(R.id.submitChat).performClick()
        idle()
        assertEquals(listOf("Hi", "Are you free?"), texts(list(mine)))
        // The student's own new message is row 1 and shows no read mark while the tutor has not
        // opened it.
        assertEquals(View.GONE, rows(list(mine))[1].findViewById<View>(R.id.read).visibility)
        // The tutor's copy of the chat is marked unread once the message is sent.
        assertEquals(false, rt("newChats/$t/$chat/users/$t/isRead"))
        signIn("tina@x.io")
        val hers = conversation(chat)
        assertEquals(listOf("Hi", "Are you free?"), texts(list(hers)))
        // Opening the conversation as the tutor flips her `isRead` to true.
        assertEquals(true, rt("newChats/$t/$chat/users/$t/isRead"))
        type(hers, "Yes")
        // `close = false` keeps the tutor's conversation alive with "Yes" typed, so her typing
        // state is still set when the student opens the chat.
        signIn("sam@x.io", close = false)
        val again = conversation(chat)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ivTyping).visibility)
        assertEquals("Read", rows(list(again))[1].findViewById<TextView>(R.id.read).text.toString())
    }

    /** E4: scrolling to the top loads older messages */
    @Test
    fun pagesBackThroughHistory() {
        val chat = pair()
        asUser("tina@x.io")
        // 25 messages from the tutor plus the opening "Hi" make 26 in the chat.
        for (i in 1..25) send(chat, "detail" to "m$i", "type" to "text")
        signIn("sam@x.io")
        val rv = list(conversation(chat))
        // The first load gives 21 adapter items out of the 26 messages.
        assertEquals(21, rv.adapter!!.itemCount)
        // Lays out once at 800 px so the scroll has a viewport, scrolls to the top, then lays out
        // again so the scroll takes effect before `idle()` lets the older page arrive. The count
        // then goes from 21 to 27.
        rows(rv, 800)
        rv.scrollToPosition(0)
        rows(rv, 800)
        idle()
        assertEquals(27, rv.adapter!!.itemCount)
    }

    /** E6: pick an image from the gallery, crop it, upload it and send it */
    @Test
    fun sendImage() {
        val chat = pair()
        signIn("sam@x.io")
        val mine = conversation(chat)
        // An empty result for request 123 arrives first, as from an interrupted permission prompt.
        // The permission is granted afterwards so the image button goes on to the gallery picker.
        mine.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        mine.findViewById<View>(R.id.ibImage).performClick()
        // `peek` leaves the pick request queued, and the `receiveResult` below consumes it with
        // `nextStartedActivityForResult`.
        val pickIntent = shadowOf(mine).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_PICK, pickIntent.intent.action)
        val picked = Uri.parse("content://gallery.test/images/7")
        // Registers a real 60×40 PNG for the picked URI so the cropper has an image it can decode.
        shadowOf(mine.contentResolver).registerInputStream(picked, java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray().inputStream())
        shadowOf(mine).receiveResult(shadowOf(mine).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        idle()
        // Accepting the pick starts UCrop for result. `peek` keeps that request queued for `back`.
        val crop = start(UCropActivity::class.java, shadowOf(mine).peekNextStartedActivityForResult().intent)
        crop.findViewById<View>(UCropActivity.ID_DONE).performClick()
        back(mine, crop)
        // The sent image is the newest message, and its URL is stored under
        // `images/chats/<chat>/`.
        val url = last(chat).value["imageUrl"] as String
        assertTrue(url, url.contains("images/chats/$chat/"))
        assertEquals(View.VISIBLE, rows(list(mine))[1].findViewById<View>(R.id.photo).visibility)
        // The same URL is also listed first in the chat's `chatFiles` document.
        assertEquals(url, ((fs.document("chatFiles/$chat").get().result.get("images") as List<*>)[0] as Map<*, *>)["url"])
    }

    /** E7: tapping a photo opens the viewer with all the chat's photos */
    @Test
    fun openPhoto() {
        val chat = pair()
        // Both images are sent as the student, who is signed in after `pair`. The rows are "Hi",
        // `a.png` and `b.png`.
        send(chat, "detail" to "Sent an image", "type" to "image", "imageUrl" to "file:///a.png")
        send(chat, "detail" to "Sent an image", "type" to "image", "imageUrl" to "file:///b.png")
        signIn("sam@x.io")
        val mine = conversation(chat)
        rows(list(mine))[1].findViewById<View>(R.id.photo).performClick()
        idle()
        val viewer = shadowOf(mine).nextStartedActivity
        assertEquals(PhotoViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer gets the tapped URL plus every photo of the chat, in order.
        assertEquals("file:///a.png", viewer.getStringExtra("url"))
        assertEquals(listOf("file:///a.png", "file:///b.png"), viewer.getStringArrayListExtra("photos"))
        start(PhotoViewerActivity::class.java, viewer)
    }

    /** E8: the tutor offers a group schedule through the schedule dialog and its pickers */
    @Test
    fun offerGroupSchedule() {
        val chat = pair()
        signIn("tina@x.io")
        val hers = conversation(chat)
        val icon = hers.findViewById<View>(R.id.icSchedule)
        assertEquals(View.VISIBLE, icon.visibility)
        icon.performClick()
        // Item 0 of the first schedule dialog leads to a group offer, as the `group` = true
        // assertion below shows.
        pick(0)
        val form = dialog()
        form.findViewById<View>(R.id.day)!!.performClick()
        // Ticking all seven days and confirming makes the day field read the `everyday` string.
        for (d in 0..6) pick(d)
        ok()
        assertEquals(hers.getString(R.string.everyday), form.findViewById<TextView>(R.id.day)!!.text.toString())
        form.findViewById<View>(R.id.startDate)!!.performClick()
        // The date picker is submitted with its preset date.
        dialog().findViewById<View>(R.id.btnSubmit)!!.performClick()
        form.findViewById<View>(R.id.endDate)!!.performClick()
        pick(3)
        form.findViewById<EditText>(R.id.price)!!.setText("50")
        form.findViewById<EditText>(R.id.totalClass)!!.setText("2")
        form.findViewById<View>(R.id.btnSubmit)!!.performClick()
        ok()
        val offer = last(chat).value
        // The Realtime Database returns whole numbers as `Long`, hence `50L` and `2L`; `days`
        // holds all 7 days.
        assertEquals(listOf("schedule", true, 50L, 2L, 7), listOf(offer["type"], offer["group"], offer["price"], offer["totalClass"], (offer["days"] as List<*>).size))
        assertEquals(hers.getString(R.string.bookButton), rows(list(hers))[1].findViewById<TextView>(R.id.scheduleText).text.toString())
        // A successful offer closes the form.
        assertFalse(form.isShowing)
    }

    private fun offerSingle(chat: String) {
        asUser("tina@x.io")
        // A single (non-group) offer with no days, starting tomorrow, 60 minutes long, priced 100,
        // with `totalClass` 0. It is sent through the server as the tutor, and the date is
        // formatted by Joda with a `ZZ` offset.
        send(chat, "detail" to "Sent a schedule", "type" to "schedule", "schedule" to hashMapOf("group" to false, "days" to arrayListOf<String>(),
                "startDate" to org.joda.time.DateTime().plusDays(1).toString("yyyy-MM-dd'T'HH:mm:ssZZ"), "duration" to 60, "price" to 100, "totalClass" to 0))
    }

    /** E9: the student books the tutor's schedule with coins */
    @Test
    fun bookSchedule() {
        // 150 coins against the price of 100 leaves 50, as asserted below.
        val chat = pair("coins" to 150)
        offerSingle(chat)
        signIn("sam@x.io")
        val mine = conversation(chat)
        // Row 1 is the offer; its button starts the booking, and `ok()` confirms it.
        rows(list(mine))[1].findViewById<View>(R.id.button).performClick()
        ok()
        assertTrue(mine.isFinishing)
        assertTrue(shadowOf(mine).nextStartedActivity.let { it.component!!.className == ScheduleActivity::class.java.name && it.getBooleanExtra("userView", false) })
        assertEquals(50, coins(s))
        // Booking closes the offer message and creates exactly one `schedules` document.
        assertEquals(true, last(chat).value["isClosed"])
        assertEquals(1, fs.collection("schedules").get().result.size())
    }

    /** E9: too few coins: a toast, nothing booked */
    @Test
    fun bookingNeedsEnoughCoins() {
        // 90 coins is below the price of 100, so the booking is refused, the balance stays 90 and
        // the screen stays open.
        val chat = pair("coins" to 90)
        offerSingle(chat)
        signIn("sam@x.io")
        val mine = conversation(chat)
        rows(list(mine))[1].findViewById<View>(R.id.button).performClick()
        ok()
        assertEquals(mine.getString(R.string.alertBookingFailed), ShadowToast.getTextOfLatestToast())
        assertEquals(90, coins(s))
        assertFalse(mine.isFinishing)
    }

    /** E10: tapping the tutor's picture offers the tutor page */
    @Test
    fun openSenderTutorPage() {
        val chat = pair()
        asUser("tina@x.io")
        send(chat, "detail" to "Welcome", "type" to "text")
        signIn("sam@x.io")
        val mine = conversation(chat)
        rows(list(mine))[1].findViewById<View>(R.id.profileImage).performClick()
        // Item 0 of the menu on the tutor's picture opens `TutorActivity` with the id from
        // `makeTutor`.
        pick(0)
        assertEquals(tutorId, next(mine, TutorActivity::class.java).intent.getStringExtra("tutorId"))
    }

    /** E11: long-press a message to copy its text */
    @Test
    fun copyMessageText() {
        val chat = pair()
        signIn("sam@x.io")
        val mine = conversation(chat)
        // Row 0 is the opening "Hi". Item 0 of the long-press menu puts its text on the clipboard.
        rows(list(mine))[0].findViewById<View>(R.id.text).performLongClick()
        pick(0)
        assertEquals("Hi", (mine.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("Copy to clipboard", ShadowToast.getTextOfLatestToast())
    }

    /** E3: long-press a chat row and block it */
    @Test
    fun blockChat() {
        val chat = pair()
        val main = signIn("sam@x.io")
        // Item 0 of the chat row's menu followed by confirmation blocks the chat, which then drops
        // out of the student's list.
        rows(chats(main))[0].performLongClick()
        pick(0)
        ok()
        assertEquals(emptyList<String>(), texts(chats(main), R.id.profileName))
        // The block is written for the student both in the tutor's `newChats` copy and in
        // `chats/<chat>`.
        assertEquals(true, rt("newChats/$t/$chat/users/$s/isBlock"))
        assertEquals(true, rt("chats/$chat/users/$s/isBlock"))
    }

    /** E12: a tutor picks two students and creates a group chat */
    @Test
    fun createGroupChat() {
        t = user("tina@x.io", "Tina Tutor")
        TestSupport.makeTutor()
        // Three students each open a chat with the tutor, so the choose screen lists three.
        for (n in listOf("Ann", "Bob", "Joanna")) { user("${n.lowercase()}@x.io", n); chatWith(t) }
        val main = signIn("tina@x.io")
        main.findViewById<View>(R.id.ibCreateChat).performClick()
        val choose = next(main, ChooseStudentActivity::class.java)
        val students = choose.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, rows(students).size)
        choose.findViewById<EditText>(R.id.etSearch).setText("AN")
        // The search "AN" matches regardless of case: Joanna and Ann stay, in that order, and Bob
        // is filtered out.
        assertEquals(listOf("Joanna", "Ann"), texts(students, R.id.name))
        rows(students).forEach { it.performClick() }
        val nextButton = choose.findViewById<View>(R.id.btnNext)
        assertTrue(nextButton.isEnabled)
        nextButton.performClick()
        // `CreateChatActivity` is started for result by the choose screen. `peek` keeps the
        // request queued for `back(choose, create)`.
        val create = start(CreateChatActivity::class.java, shadowOf(choose).peekNextStartedActivityForResult().intent)
        create.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
        create.findViewById<EditText>(R.id.etGroupName).setText("Reading club")
        create.findViewById<EditText>(R.id.etMessage).setText("Welcome all")
        create.findViewById<View>(R.id.btnCreateChat).performClick()
        idle()
        assertTrue(create.isFinishing)
        back(choose, create)
        assertTrue(choose.isFinishing)
        // With two students picked and the name "Reading club", the newest chat row reads "Reading
        // club (3)".
        assertEquals("Reading club (3)", texts(chats(main), R.id.profileName)[0])
    }

    /** E8: a second schedule dialog does not reuse the duration chosen in the first */
    @Test
    fun durationIsNotCarriedOver() {
        val chat = pair()
        signIn("tina@x.io")
        val hers = conversation(chat)
        // The first pass picks a duration from the end-date list and the second leaves it
        // unpicked. Each pass then submits with price "0".
        for (pickDuration in listOf(true, false)) {
            hers.findViewById<View>(R.id.icSchedule).performClick()
            pick(1)
            val form = dialog()
            form.findViewById<View>(R.id.startDate)!!.performClick()
            dialog().findViewById<View>(R.id.btnSubmit)!!.performClick()
            if (pickDuration) form.findViewById<View>(R.id.endDate)!!.performClick().also { pick(0) }
            form.findViewById<EditText>(R.id.price)!!.setText("0")
            form.findViewById<View>(R.id.btnSubmit)!!.performClick()
            idle()
        }
        // "Hi" plus the first offer make 2 messages, so the second submission, lacking a duration,
        // sent nothing and showed `alertEmptyFillForm`.
        assertEquals(2, (rt("messages/$chat") as Map<*, *>).size)
        assertEquals(hers.getString(R.string.alertEmptyFillForm), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /** E1: a first chat shows up while the empty Messages tab is open */
    @Test
    fun firstChatAppearsInOpenEmptyList() {
        t = user("tina@x.io", "Tina Tutor")
        s = user("sam@x.io", "Sam Student")
        val main = signIn("sam@x.io")
        // With no chats yet, the empty notice shows.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvEmpty).visibility)
        // `asUser` leaves the student's `MainActivity` open while the tutor creates the chat, so
        // the list has to update live.
        asUser("tina@x.io")
        chatWith(s, "Welcome")
        idle()
        assertEquals(listOf("Tina Tutor"), texts(chats(main), R.id.profileName))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvEmpty).visibility)
    }

    /** E4: a closed conversation stops listening: its new messages mark nothing read in the open one */
    @Test
    fun closedConversationStopsListening() {
        val a = pair()
        val tom = user("tom@x.io", "Tom Tutor")
        asUser("sam@x.io")
        val b = chatWith(tom)
        signIn("sam@x.io")
        conversation(a)
        // Closes chat `a`'s screen and drops it from `open` so `signIn` won't destroy it again;
        // then chat `b` is opened.
        open.removeAt(open.size - 1).pause().stop().destroy()
        conversation(b)
        asUser("tina@x.io")
        send(a, "detail" to "Still there?", "type" to "text")
        idle()
        // The closed screen of chat `a` must not write the new message's read state into the
        // tutor's entry for chat `b`.
        assertNull(rt("newChats/$t/$b"))
        // No open screen shows chat `a` any more, so the student's copy stays unread.
        assertEquals(false, rt("newChats/$s/$a/users/$s/isRead"))
    }

    /** E5: back from a second conversation opened on top, a message goes to the first one */
    @Test
    fun sendsToOwnChatAfterAnotherOnTop() {
        val a = pair()
        val tom = user("tom@x.io", "Tom Tutor")
        asUser("sam@x.io")
        val b = chatWith(tom)
        signIn("sam@x.io")
        // Built outside `start`, so it is not in `open` and survives. `pause()` and `stop()` stand
        // in for another screen covering it.
        val first = Robolectric.buildActivity(MessageActivity::class.java, Intent().putExtra("uid", a)).setup()
        idle()
        first.pause().stop()
        conversation(b)
        open.removeAt(open.size - 1).pause().stop().destroy()
        // Brings the first conversation back after `b`'s screen is destroyed. The message typed
        // next must go to chat `a`.
        first.restart().resume()
        idle()
        type(first.get(), "For Tina")
        first.get().findViewById<View>(R.id.submitChat).performClick()
        idle()
        assertEquals("For Tina", last(a).value["detail"])
        // Chat `b` still ends with its opening "Hi".
        assertEquals("Hi", last(b).value["detail"])
    }

    /** E3: blocking a group chat writes only its members' copies */
    @Test
    fun blockGroupChat() {
        pair()
        val ann = user("ann@x.io", "Ann")
        asUser("tina@x.io")
        // A group of the tutor, the student and another user, created as the tutor. It becomes the
        // newest chat, row 0, in the student's list.
        TestSupport.call("server", "createGroupChat", "title" to "Club", "detail" to "Hello", "user" to hashMapOf("uid" to t),
                "users" to hashMapOf(s to hashMapOf("uid" to s), ann to hashMapOf("uid" to ann)))
        val main = signIn("sam@x.io")
        rows(chats(main))[0].performLongClick()
        pick(0)
        ok()
        assertEquals(listOf("Tina Tutor"), texts(chats(main), R.id.profileName))
        // A member id that was null would put a copy under the key "null". None may exist.
        assertNull(rt("newChats/null"))
    }

    /** E9: leaving while the booking is confirmed: the booking is made and nothing crashes */
    @Test
    fun leaveWhileBooking() {
        val chat = pair("coins" to 150)
        offerSingle(chat)
        signIn("sam@x.io")
        rows(list(conversation(chat)))[1].findViewById<View>(R.id.button).performClick()
        idle()
        // Confirms the booking.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs only the next queued main-looper task, then destroys the screen while the rest of
        // the booking work is still pending; `idle()` runs that remainder.
        shadowOf(Looper.getMainLooper()).runOneTask()
        open.removeAt(open.size - 1).pause().stop().destroy()
        idle()
        assertEquals(50, coins(s))
    }

    /** E8: a schedule the server refuses (the student blocked the chat) says why and keeps the form */
    @Test
    fun refusedScheduleKeepsForm() {
        val chat = pair()
        // Marks the student as blocking the chat before the tutor makes an offer.
        FirebaseDatabase.getInstance().getReference("chats/$chat/users/$s/isBlock").setValue(true)
        signIn("tina@x.io")
        val hers = conversation(chat)
        hers.findViewById<View>(R.id.icSchedule).performClick()
        pick(1)
        val form = dialog()
        form.findViewById<View>(R.id.startDate)!!.performClick()
        dialog().findViewById<View>(R.id.btnSubmit)!!.performClick()
        form.findViewById<View>(R.id.endDate)!!.performClick().also { pick(0) }
        form.findViewById<EditText>(R.id.price)!!.setText("0")
        form.findViewById<View>(R.id.btnSubmit)!!.performClick()
        idle()
        // The server's refusal is shown as a dialog message, and the form stays open with its
        // price.
        assertEquals("This chat has been blocked", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(form.isShowing)
        assertEquals("0", form.findViewById<EditText>(R.id.price)!!.text.toString())
    }

    /** E10: tapping the picture of a sender with no tutor page (the admin) opens the profile */
    @Test
    fun openSenderProfileWithoutTutor() {
        s = user("sam@x.io", "Sam Student")
        val chat = chatWith("", "Report")
        val admin = "adminuidabcd1234"
        // Inserted directly into the database under a fixed key, from a sender id that no test
        // user has. Row 1 is expected to be this message.
        FirebaseDatabase.getInstance().getReference("messages/$chat/zz").setValue(hashMapOf("type" to "text", "detail" to "Thanks",
                "timeCreate" to org.joda.time.DateTime().toString(), "user" to hashMapOf("uid" to admin, "name" to "Admin", "imageUrl" to ""),
                "readBy" to hashMapOf(admin to true), "peopleCount" to 2))
        signIn("sam@x.io")
        val mine = conversation(chat)
        rows(list(mine))[1].findViewById<View>(R.id.profileImage).performClick()
        val next = shadowOf(mine).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals(admin, next.getStringExtra("uid"))
    }

    /** E4, E5: reading older messages, the list stays put when messages are marked read */
    @Test
    fun readReceiptsKeepPosition() {
        val chat = pair()
        asUser("tina@x.io")
        for (i in 1..15) send(chat, "detail" to "m$i", "type" to "text")
        signIn("sam@x.io")
        val rv = list(conversation(chat))
        // Lays out, idles, lays out again, then returns the first visible position, so data
        // delivered during the idle is already placed.
        fun top() = rows(rv, 800).let { idle(); rows(rv, 800); (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        top()
        rv.scrollToPosition(3)
        assertEquals(3, top())
        // Marks the oldest message, by smallest key, as read by the tutor. That change must not
        // move the first visible row away from 3.
        FirebaseDatabase.getInstance().getReference("messages/$chat/${(rt("messages/$chat") as Map<*, *>).keys.minOf { it as String }}/readBy/$t").setValue(true)
        assertEquals(3, top())
    }

    /** E1: the chat list shown again (its view rebuilt) lists each chat once */
    @Test
    fun chatListRebuiltOnce() {
        pair()
        val main = signIn("sam@x.io")
        val fm = main.supportFragmentManager
        val f = fm.findFragmentByTag(ChatFragment.PAGE_NAME)!!
        // Detaching and re-attaching rebuilds the fragment's view. The chat must still be listed
        // once, not twice.
        fm.beginTransaction().detach(f).commitNow()
        fm.beginTransaction().attach(f).commitNow()
        idle()
        assertEquals(listOf("Tina Tutor"), texts(chats(main), R.id.profileName))
    }

    /** E1: a blocked chat in a full page does not end the paging */
    @Test
    fun pagingPastBlockedChat() {
        t = user("tina@x.io", "Tina Tutor")
        TestSupport.makeTutor()
        val ann = user("ann@x.io", "Ann")
        val bob = user("bob@x.io", "Bob")
        asUser("tina@x.io")
        // 21 group chats from the tutor, each with the same two members.
        val ids = (1..21).map { n -> (TestSupport.call("server", "createGroupChat", "title" to "G$n", "detail" to "Hi", "user" to hashMapOf("uid" to t),
                "users" to hashMapOf(ann to hashMapOf("uid" to ann), bob to hashMapOf("uid" to bob)))["data"] as Map<*, *>)["chatId"] as String }
        // Blocks the 21st chat in the tutor's own copy.
        FirebaseDatabase.getInstance().getReference("newChats/$t/${ids[20]}/users/$t/isBlock").setValue(true)
        val main = signIn("tina@x.io")
        rows(chats(main))
        idle()
        // 21 chats minus the blocked one leaves 20 rows, so the blocked chat must not stop the
        // list from loading the rest.
        assertEquals(20, texts(chats(main), R.id.profileName).size)
    }
}
