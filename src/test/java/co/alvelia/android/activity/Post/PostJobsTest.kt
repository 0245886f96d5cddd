/*
 * Robolectric tests of the post feed, the post screen with its comments and replies, the post form
 * and a few side screens. Posts and comments are seeded through the `content` and `server`
 * functions wrapped by `TestSupport.call`. `feed()` opens `MainActivity` on tab 1, and rows are
 * read with `list` and `row`, which lay out the RecyclerView so view holders exist. Steps inside
 * child screens run in `TestSupport.result` blocks, and assertions check both views and Firestore
 * documents. `comment` acts as whoever `currentUser` is at the time, so the order of `newUser`
 * calls decides the author.
 */
package co.alvelia.android.activity.Post

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.TestSupport.call
import co.alvelia.android.TestSupport.idle
import co.alvelia.android.TestSupport.result
import co.alvelia.android.TestSupport.makeTutor
import co.alvelia.android.TestSupport.newUser
import co.alvelia.android.TestSupport
import co.alvelia.android.activity.Base.PhotoViewerActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.activity.Tutor.TutorPostActivity
import co.alvelia.android.fragment.PostListFragment
import co.alvelia.android.model.Post
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PostJobsTest {
    @Before
    @After
    fun signOut() = FirebaseAuth.reset()


    /**
     * Reads `.result` directly, so it relies on the document fetch having completed.
     */
    private fun doc(path: String) = FirebaseFirestore.getInstance().document(path).get().result

    /** A tutor account (signed in afterwards) with posts of the given texts; returns uid to post ids. */
    private fun author(email: String, name: String, vararg texts: String, image: String? = null): Pair<String, List<String>> {
        // Makes the account, gives it a tutor record with a video, then posts each text in order,
        // so the last text is the newest and shows first in the feed. The id is read from
        // `data.post.id`.
        val uid = newUser(email, name)
        val tid = makeTutor(video = "abcdef123")
        return uid to texts.map {
            // Each post gets either no images or the same single image entry built from `image`.
            val images = if (image == null) arrayListOf() else arrayListOf(hashMapOf("url" to image, "width" to 4, "height" to 3, "ratio" to 1.3))
            @Suppress("UNCHECKED_CAST")
            ((call("content", "setPost", "user" to hashMapOf("uid" to uid), "tutorId" to tid, "detail" to it, "images" to images)["data"] as Map<String, Any?>)["post"] as Map<String, Any?>)["id"] as String
        }
    }

    /**
     * Without `parent` this writes a top-level comment; with it, a reply whose `commentId` is
     * `parent`. The id comes from the first value of the returned `data` map.
     */
    private fun comment(postId: String, text: String, parent: String? = null): String {
        @Suppress("UNCHECKED_CAST")
        val d = call("content", if (parent == null) "setCommentPost" else "setReplyPost", "user" to hashMapOf("uid" to FirebaseAuth.getInstance().currentUser!!.uid),
                "postId" to postId, "commentId" to parent, "detail" to text, "image" to hashMapOf("url" to ""))["data"] as Map<String, Map<String, Any?>>
        return d.values.first()["id"] as String
    }

    /** MainActivity of the signed-in user on the post tab (tab 1). */
    private fun feed(): MainActivity {
        // This `MainActivity` is not tracked anywhere, so it stays alive for the rest of the test.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = 1
        idle()
        return main
    }

    private fun list(a: Activity): RecyclerView = a.findViewById<RecyclerView>(R.id.recyclerView).apply {
        // Three measure, layout and idle passes at 1080×6000, so data that arrives during one idle
        // is bound in the next pass.
        repeat(3) { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 6000); idle() }
    }

    /**
     * Throws if the position is not laid out; `list` is run first so the holder exists.
     */
    private fun row(a: Activity, i: Int): View = list(a).findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun clickSpan(tv: TextView, text: String) {
        val s = tv.text as Spanned
        // Picks the clickable span whose trimmed text equals `text`. `first` throws if there is
        // none.
        s.getSpans(0, s.length, ClickableSpan::class.java).first { s.substring(s.getSpanStart(it), s.getSpanEnd(it)).trim() == text }.onClick(tv)
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun choose(item: Int) { dialog().listView.performItemClick(null, item, 0L); idle() }
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()


    /**
     * Does not idle; callers do that themselves or inside `result`.
     */
    private fun post(a: FormPostActivity, text: String) {
        a.findViewById<EditText>(R.id.etDetail).setText(text)
        a.findViewById<View>(R.id.tvPost).performClick()
    }

    /** Picks a photo through the picker and the cropper, as the image button of [a] starts them. */
    private fun attachImage(a: Activity, button: Int) {
        // The permission is granted first so the button goes straight to the picker.
        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.findViewById<View>(button).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A real 80×60 PNG encoded on the JVM.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val photo = Uri.parse("content://gallery/photos/7")
        // A supplier hands out a fresh stream on each open, so the image can be read more than
        // once.
        shadowOf(a.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        // Finishes the crop screen by pressing its done button.
        result(a, UCropActivity::class.java) { it.findViewById<View>(UCropActivity.ID_DONE).performClick() }
    }

    /** P5, P1: a tutor writes a post with an image and a hashtag; the feed shows it on top */
    @Test
    fun tutorCreatesPostWithImage() {
        author("ann@x.io", "Ann", "Older post")
        val main = feed()
        assertEquals("Older post", row(main, 0).text(R.id.tvDetail))
        main.findViewById<View>(R.id.fabCreate).performClick()
        // Inside the form: attach a photo and post text with a hashtag. Back in the feed, the new
        // post is row 0 with its image wrapper shown.
        result(main, FormPostActivity::class.java) { attachImage(it, R.id.tvInsertImage); post(it, "Algebra tips #Maths") }
        assertEquals("Algebra tips #Maths", row(main, 0).text(R.id.tvDetail))
        assertEquals(View.VISIBLE, row(main, 0).findViewById<View>(R.id.ivWrapper).visibility)
        assertEquals("Older post", row(main, 1).text(R.id.tvDetail))
        val saved = FirebaseFirestore.getInstance().collection("posts").whereEqualTo("detail", "Algebra tips #Maths").get().result.documents[0]
        @Suppress("UNCHECKED_CAST")
        val url = ((saved.get("images") as List<Map<String, Any?>>)[0]["url"] as String)
        // The stored image URL is a local file path, and the file must hold bytes.
        assertTrue(File(Uri.parse(url).path!!).length() > 0)
    }

    /** P5: a tutor without a video gets a notice instead of the form; over-long text is refused */
    @Test
    fun createPostRules() {
        newUser("vic@x.io", "Vic"); makeTutor()
        val main = feed()
        main.findViewById<View>(R.id.fabCreate).performClick()
        // A tutor without a video gets a notice, and no screen is started.
        assertEquals(main.getString(R.string.uploadVideoFirst), message())
        assertNull(shadowOf(main).nextStartedActivity)
        makeTutor(video = "abcdef123")
        // Gives the open screen a chance to see the video added by `makeTutor` before the button
        // is pressed again.
        idle()
        main.findViewById<View>(R.id.fabCreate).performClick()
        val form = Robolectric.buildActivity(FormPostActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // 281 characters is one over the 280 limit, so nothing is saved.
        post(form, "x".repeat(281))
        idle()
        assertEquals("Detail has over 280 chars!", message())
        assertEquals(0, FirebaseFirestore.getInstance().collection("posts").get().result.size())
    }

    /** P1: the feed pages in 8s and ends after the last post */
    @Test
    fun feedPages() {
        author("ann@x.io", "Ann", *Array(10) { "Post $it" })
        newUser("vic@x.io", "Vic")
        val main = feed()
        val rv = list(main)
        // 10 posts give 11 adapter items, newest first: "Post 9" at row 0 and "Post 0" at row 9.
        assertEquals(11, rv.adapter!!.itemCount)
        assertEquals("Post 9", row(main, 0).text(R.id.tvDetail))
        assertEquals("Post 0", row(main, 9).text(R.id.tvDetail))
    }

    /** P2: tapping a hashtag opens that tag's posts */
    @Test
    fun hashtagOpensTaggedPosts() {
        author("ann@x.io", "Ann", "Fractions #Maths", "Poems #Art", "More #maths drills")
        newUser("vic@x.io", "Vic")
        val main = feed()
        // Row 2 is the oldest post, "Fractions #Maths". The tag is passed lowercase, while the
        // toolbar keeps the tapped spelling.
        clickSpan(row(main, 2).findViewById(R.id.tvDetail), "#Maths")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("maths", intent.getStringExtra("tag"))
        val tag = Robolectric.buildActivity(HashtagPostActivity::class.java, intent).setup().get()
        idle()
        assertEquals("#Maths", tag.findViewById<Toolbar>(R.id.toolbar).title)
        // Two posts carry the tag in either case, and the tag screen holds 3 items with the newest
        // on top.
        assertEquals(3, list(tag).adapter!!.itemCount)
        assertEquals("More #maths drills", row(tag, 0).text(R.id.tvDetail))
    }

    /** P20: a link opens as written, with https:// added */
    @Test
    fun linkOpensAsWritten() {
        author("ann@x.io", "Ann", "Watch www.Example.com/Watch?v=AbC")
        val main = feed()
        clickSpan(row(main, 0).findViewById(R.id.tvDetail), "www.Example.com/Watch?v=AbC")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.Example.com/Watch?v=AbC", intent.dataString)
    }

    /** P19: tapping a post's image opens the photo viewer */
    @Test
    fun imageOpensViewer() {
        author("ann@x.io", "Ann", "Look", image = "file:///data/photo.jpg")
        val main = feed()
        row(main, 0).click(R.id.ivPost)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("file:///data/photo.jpg", intent.getStringExtra("url"))
        assertEquals(PhotoViewerActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(PhotoViewerActivity::class.java, intent).setup()
    }

    /** P18: the author's name opens their tutor page; an author with no tutor page gets a notice */
    @Test
    fun authorProfile() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        newUser("vic@x.io", "Vic")
        // The comment is written by the second user, who has no tutor record.
        comment(ids[0], "Nice")
        val main = feed()
        // The author's name opens `TutorActivity`. Row 2 on the post screen is the comment, and
        // its author's picture gives the not-found notice.
        row(main, 0).click(R.id.tvName)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TutorActivity::class.java.name, intent.component!!.className)
        row(main, 0).performClick()
        val pa = result(main, PostActivity::class.java) { row(it, 2).click(R.id.ivProfile) }
        assertEquals(pa.getString(R.string.tutorProfileNotFound), message())
    }

    /** P9, P12, P13: open a post, comment twice, reply; the header, the rows and the feed follow */
    @Test
    fun readCommentAndReply() {
        author("ann@x.io", "Ann", "Question?")
        newUser("vic@x.io", "Vic")
        val main = feed()
        row(main, 0).performClick()
        result(main, PostActivity::class.java) { pa ->
            assertEquals("Question?", row(pa, 0).text(R.id.tvDetail))
            val input = pa.findViewById<EditText>(R.id.etInputComment)
            pa.findViewById<View>(R.id.ibSubmit).performClick()
            // Submitting with an empty input is refused with a message.
            assertEquals("Comment is required!", message())
            attachImage(pa, R.id.ibCamera)
            for (t in listOf("First", "Second")) { input.setText(t); pa.findViewById<View>(R.id.ibSubmit).performClick(); idle() }
            // Row 1 is the header with the comment count. Row 2 is the newest comment, "Second",
            // so "First" is row 3.
            assertEquals(pa.getString(R.string.comments) + "(2)", (row(pa, 1) as TextView).text.toString())
            assertEquals("Second", row(pa, 2).text(R.id.tvDetail))
            row(pa, 3).click(R.id.ibReply)
            assertEquals(pa.getString(R.string.replying_to, "Vic"), pa.findViewById<TextView>(R.id.tvReplying).text.toString())
            input.setText("Answer")
            pa.findViewById<View>(R.id.ibSubmit).performClick()
            idle()
            // The reply appears as row 4, under "First", and the replying banner hides.
            assertEquals("Answer", row(pa, 4).text(R.id.tvDetail))
            assertEquals(View.GONE, pa.findViewById<View>(R.id.tvReplying).visibility)
        }
        val replies = FirebaseFirestore.getInstance().collection("comments").whereEqualTo("detail", "Answer").get().result.documents
        // The stored reply points at the "First" comment, and its image URL is empty.
        assertEquals(FirebaseFirestore.getInstance().collection("comments").whereEqualTo("detail", "First").get().result.documents[0].id, replies[0].getString("commentId"))
        assertEquals("", replies[0].getString("image.url"))
        // The feed counts 2 for the post, though three entries were written, one of them a reply.
        assertEquals("2", row(main, 0).text(R.id.tvComment))
    }

    /** P9: a comment page that failed (the session lapsed) is asked for again on the next scroll */
    @Test
    fun failedCommentPageRetried() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        // 9 comments by the author, who is the one signed in.
        repeat(9) { comment(ids[0], "C$it") }
        feed()
        val pa = Robolectric.buildActivity(PostActivity::class.java, Intent().putExtra("postId", ids[0])).setup().get()
        idle()
        FirebaseAuth.getInstance().signOut()
        // This layout happens while signed out, so the next comment page is requested then.
        assertEquals(10, list(pa).adapter!!.itemCount)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@x.io", "secret1").result
        pa.findViewById<EditText>(R.id.etInputComment).setText("New")
        pa.findViewById<View>(R.id.ibSubmit).performClick()
        idle()
        // After signing back in and adding a comment, there are 12 items with the oldest comment
        // "C0" last, so the page that failed while signed out was asked for again.
        assertEquals(12, list(pa).adapter!!.itemCount)
        assertEquals("C0", row(pa, 11).text(R.id.tvDetail))
    }

    /** P12, P5: an interrupted photo permission request is a refusal; an upload that fails (file gone) lifts the spinner */
    @Test
    fun imageErrors() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        feed()
        val pa = Robolectric.buildActivity(PostActivity::class.java, Intent().putExtra("postId", ids[0])).setup().get()
        val form = Robolectric.buildActivity(FormPostActivity::class.java).setup().get()
        idle()
        // For each screen, `v` holds the image button, the text input and the submit button, in
        // that order.
        for ((a, v) in listOf(pa to listOf(R.id.ibCamera, R.id.etInputComment, R.id.ibSubmit), form to listOf(R.id.tvInsertImage, R.id.etDetail, R.id.tvPost))) {
            a.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
            assertEquals("Can't access your photos", ShadowToast.getTextOfLatestToast())
            attachImage(a, v[0])
            // Deleting the cropped files makes the upload fail.
            a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.forEach { it.delete() }
            a.findViewById<EditText>(v[1]).setText("Look")
            a.findViewById<View>(v[2]).performClick()
            idle()
            assertEquals("Image uploading failed\nplease check your internet", message())
            // No plain `Dialog`, the spinner, may still be showing after the failure.
            assertTrue(ShadowDialog.getShownDialogs().none { it.javaClass == Dialog::class.java && it.isShowing })
        }
    }

    /** P9 from the form: a form opened on a post writes a comment on it, not a new post */
    @Test
    fun commentFromForm() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        val main = feed()
        row(main, 0).performClick()
        // The post object that the feed passes to the post screen.
        val p = shadowOf(main).nextStartedActivity.getParcelableExtra<Post>("post")
        post(Robolectric.buildActivity(FormPostActivity::class.java, Intent().putExtra("post", p)).setup().get(), "From the form")
        idle()
        // Posting from a form opened on a post adds a comment there; the post count stays 1.
        assertEquals(1, FirebaseFirestore.getInstance().collection("posts").get().result.size())
        assertEquals(ids[0], FirebaseFirestore.getInstance().collection("comments").whereEqualTo("detail", "From the form").get().result.documents.single().getString("postId"))
    }

    /** P14, P9: a post opened by its id alone (as a notification does); more replies load under the first one */
    @Test
    fun seeMoreReplies() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        val c = comment(ids[0], "Top")
        listOf("R1", "R2", "R3").forEach { comment(ids[0], it, c) }
        newUser("vic@x.io", "Vic")
        feed()
        val pa = Robolectric.buildActivity(PostActivity::class.java, Intent().putExtra("postId", ids[0])).setup().get()
        idle()
        // Post, header, the top comment and its first reply make 4 items. Row 3 is "R1", and its
        // button loads the rest.
        assertEquals(4, list(pa).adapter!!.itemCount)
        assertEquals("R1", row(pa, 3).text(R.id.tvDetail))
        row(pa, 3).click(R.id.btnSeeMoreReply)
        assertEquals(listOf("Top", "R1", "R2", "R3"), (2..5).map { row(pa, it).text(R.id.tvDetail) })
        assertEquals(View.GONE, row(pa, 3).findViewById<View>(R.id.btnSeeMoreReply).visibility)
    }

    /** P10, P11: like and favourite a post from its screen */
    @Test
    fun likeAndFavoritePost() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        val me = newUser("vic@x.io", "Vic")
        val main = feed()
        row(main, 0).performClick()
        result(main, PostActivity::class.java) { pa ->
            row(pa, 0).click(R.id.wrapperLike)
            row(pa, 0).click(R.id.wrapperFavorite)
            // Each count reads 1 on the post screen. The reaction is stored under the user's id,
            // and the feed row reflects it too.
            assertEquals("1", row(pa, 0).text(R.id.tvLike))
            assertEquals("1", row(pa, 0).text(R.id.tvFavorite))
        }
        val p = doc("posts/${ids[0]}")
        assertEquals("like", p.get("reactions.$me"))
        assertTrue((p.get("favorites") as Map<*, *>).containsKey(me))
        assertEquals("1", row(main, 0).text(R.id.tvLike))
    }

    /** P3: the favourites screen lists the posts a user favourited */
    @Test
    fun favoritePosts() {
        val (_, ids) = author("ann@x.io", "Ann", "One", "Two")
        val me = newUser("vic@x.io", "Vic")
        call("server", "setFavorite", "user" to hashMapOf("uid" to me), "type" to "post", "id" to ids[0], "value" to true)
        feed()
        val fav = Robolectric.buildActivity(FavoritePostActivity::class.java, Intent().putExtra("userId", me)).setup().get()
        idle()
        assertEquals("Favorited Posts", fav.findViewById<Toolbar>(R.id.toolbar).title)
        // One favourited post gives 2 adapter items.
        assertEquals(2, list(fav).adapter!!.itemCount)
        assertEquals("One", row(fav, 0).text(R.id.tvDetail))
    }

    /** P4: a tutor's page lists only that tutor's posts */
    @Test
    fun tutorPosts() {
        val (ann, _) = author("ann@x.io", "Ann", "A1", "A2")
        author("bob@x.io", "Bob", "B1")
        feed()
        val tp = Robolectric.buildActivity(TutorPostActivity::class.java, Intent().putExtra("tutorUserId", ann)).setup().get()
        idle()
        assertEquals(listOf("A2", "A1"), (0..1).map { row(tp, it).text(R.id.tvDetail) })
        // Only the first tutor's two posts are listed, newest first, as 3 adapter items.
        assertEquals(3, list(tp).adapter!!.itemCount)
    }

    /** P6, P7: edit then delete one's own post from the feed */
    @Test
    fun editAndDeleteOwnPost() {
        val (_, ids) = author("ann@x.io", "Ann", "Draft")
        val main = feed()
        row(main, 0).click(R.id.ibOption)
        // Item 0 of the own-post menu opens the form filled with the current text.
        choose(0)
        result(main, FormPostActivity::class.java) {
            assertEquals("Draft", it.findViewById<EditText>(R.id.etDetail).text.toString())
            post(it, "Final")
        }
        assertEquals("Final", row(main, 0).text(R.id.tvDetail))
        assertEquals("Final", doc("posts/${ids[0]}").getString("detail"))
        row(main, 0).click(R.id.ibOption)
        // Item 1, then confirmation, removes the row, while the document stays with `delete` set
        // to true.
        choose(1)
        ok()
        assertEquals(1, list(main).adapter!!.itemCount)
        assertEquals(true, doc("posts/${ids[0]}").get("delete"))
    }

    /** P8: reporting a post (coins bought) sends the message to the admin and opens the chat tab */
    @Test
    fun reportPost() {
        author("ann@x.io", "Ann", "Spam")
        val me = newUser("vic@x.io", "Vic")
        val main = feed()
        // Gives the viewer coins before the report, as the test's name says.
        FirebaseFirestore.getInstance().document("users/$me").update("totalCoins", 5)
        idle()
        row(main, 0).click(R.id.ibOption)
        // For someone else's post, item 0 of the menu opens the report dialog.
        choose(0)
        val d = ShadowDialog.getLatestDialog()
        assertEquals("Report this Post?", d.findViewById<TextView>(R.id.title).text.toString())
        d.findViewById<EditText>(R.id.detail).setText("Advertising")
        d.findViewById<View>(R.id.send_btn).performClick()
        idle()
        // Sending the report starts a screen with `page` 2.
        assertEquals(2, shadowOf(main).nextStartedActivity.getIntExtra("page", 0))
    }

    /** P15, P16: edit then delete one's own comment */
    @Test
    fun editAndDeleteOwnComment() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        newUser("vic@x.io", "Vic")
        val c = comment(ids[0], "Typo")
        val main = feed()
        row(main, 0).performClick()
        result(main, PostActivity::class.java) { pa ->
            row(pa, 2).click(R.id.ibOption)
            choose(0)
            result(pa, FormPostActivity::class.java) {
                // When editing a comment, the character counter is hidden.
                assertEquals(View.GONE, it.findViewById<View>(R.id.tvCounter).visibility)
                post(it, "Fixed")
            }
            assertEquals("Fixed", row(pa, 2).text(R.id.tvDetail))
            row(pa, 2).click(R.id.ibOption)
            choose(1)
            ok()
            // After the only comment is deleted, just the post remains. The feed shows an empty
            // count, and the comment document keeps its edited text with `delete` true.
            assertEquals(1, list(pa).adapter!!.itemCount)
        }
        assertEquals("", row(main, 0).text(R.id.tvComment))
        assertEquals("Fixed", doc("comments/$c").getString("detail"))
        assertEquals(true, doc("comments/$c").get("delete"))
    }

    /** P17: like a comment */
    @Test
    fun likeComment() {
        val (_, ids) = author("ann@x.io", "Ann", "Hi")
        val c = comment(ids[0], "Nice")
        val me = newUser("vic@x.io", "Vic")
        val main = feed()
        row(main, 0).performClick()
        result(main, PostActivity::class.java) { pa ->
            row(pa, 2).click(R.id.ibLike)
            // The like is stored under the liker's id in `reactions`.
            assertEquals("1", row(pa, 2).text(R.id.tvLike))
        }
        assertEquals("like", doc("comments/$c").get("reactions.$me"))
    }

    /** P21: hiding users' posts drops them from the feed, the first reload's page too (it doubled C1) */
    @Test
    fun hideAllPostsOfUser() {
        val (ann, _) = author("ann@x.io", "Ann", "A1")
        author("bob@x.io", "Bob", "B1")
        val (cid, _) = author("cid@x.io", "Cid", "C1")
        newUser("vic@x.io", "Vic")
        val main = feed()
        // Three posts give 4 adapter items.
        assertEquals(4, list(main).adapter!!.itemCount)
        val f = main.supportFragmentManager.findFragmentByTag("post") as PostListFragment
        f.hideAllPost(ann)
        f.hideAllPost(cid)
        idle()
        // Hiding two authors leaves 2 items with the other author's post on top; neither hidden
        // post may reappear in the reload.
        assertEquals(2, list(main).adapter!!.itemCount)
        assertEquals("B1", row(main, 0).text(R.id.tvDetail))
    }
}
