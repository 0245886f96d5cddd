/*
 * Shows one post with its comments and replies, and lets the user comment, reply, react, favorite,
 * edit and delete. onCreate reads the post id, list index and an optional post from the intent.
 * refreshPost fetches the post through the "content" callable function, then loadComments pages
 * comments into currentCommentList, which the inner CommentAdapter draws below a post row and a
 * header row. Sending runs checkComment, an optional Firebase Storage upload, then addComment,
 * which inserts the result locally and records its id so later pages skip it. Post edits,
 * reactions, favorites and deletion are reported to the caller through setCallbackPost's result
 * intent.
 */
package co.alvelia.android.activity.Post

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Comment
import co.alvelia.android.model.CommentData
import co.alvelia.android.model.Post
import co.alvelia.android.model.PostData
import co.alvelia.android.model.Response
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.view.PostListView
import co.alvelia.android.view.customView.CustomTextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.Collections

/**
 * Serves as the listener for PostListView's post and comment callbacks, and as the click listener
 * for the camera button, image preview, clear-image button and submit button.
 */
class PostActivity : PostBaseActivity(), PostListView.CommentListViewListener, View.OnClickListener {

    /**
     * Uri of the cropped image picked for the next comment. It is set by the UCrop result and
     * cleared by the clear-image button.
     */
    private var newImage: Uri? = null

    /**
     * Starts as the intent's post, if one was passed, and is replaced by each refreshPost response
     * or edit result. The adapter shows no rows while it is null.
     */
    private var post: Post? = null

    /**
     * Pixel size of the cropped image as reported by UCrop. It is copied into image once the
     * upload succeeds.
     */
    private var newImageWidth: Int? = null
    private var newImageHeight: Int? = null
    /**
     * Width divided by height, for example 600 / 400 = 1.5.
     */
    private var newImageRatio: Float? = null

    /**
     * Required by refreshPost, addComment and the reaction and favorite calls, which all use
     * postId!!.
     */
    private var postId: String? = null

    /**
     * Echoed back in the result intent so the caller can find the post in its own list. It
     * defaults to 0 when the extra is missing.
     */
    private var postIndex: Int = 0
    /**
     * Comment or reply being answered. When it is non-null, addComment sends a reply instead of a
     * top-level comment.
     */
    private var reply: Comment? = null

    private lateinit var adapter: CommentAdapter

    /**
     * Last comment of the most recent page. loadComments sends its timestamp and user id as the
     * paging cursor.
     */
    private var lastComment: Comment? = null

    private lateinit var layoutManager: LinearLayoutManager

    /**
     * loading blocks overlapping page requests. start stops refreshPost from starting the first
     * page twice. ending stops paging once a short or empty page arrives.
     */
    private var loading: Boolean = false
    private var start: Boolean = false
    private var ending: Boolean = false

    /**
     * Sent in the result intent; it is set only after a successful post deletion.
     */
    private var wasDeleted: Boolean  = false

    /**
     * Kept so onDestroy can cancel an upload that is still running.
     */
    private var uploadTask: UploadTask? = null

    /**
     * Backing list for the adapter's comment rows. setData stores this same list object, so list
     * index i is adapter position i + 2.
     */
    private val currentCommentList: ArrayList<Comment> = ArrayList()

    /**
     * Ids of comments and replies added by this screen. loadComments and seeMoreReply drop these
     * from server pages so they are not shown twice.
     */
    private val newCommentIdList: ArrayList<String> = ArrayList()

    /**
     * Uploaded image's url and size, sent by addComment. The clear-image button resets it to an
     * empty Post.Image.
     */
    var image = Post.Image()

    /**
     * Index in currentCommentList of the comment being edited. The REQUEST_EDIT_COMMENT result
     * replaces the entry at this index.
     */
    private var updateIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)


        //get post from bundle
        postIndex = intent.getIntExtra("postIndex", 0)
        // postId must be present, because refreshPost runs unconditionally and dereferences it.
        postId = intent.getStringExtra("postId")
        post = intent.getParcelableExtra("post")

        setActionBar("Glurr Talk").setDisplayHomeAsUpEnabled(true)

        // initInstances wires the views and starts loading, so it must run after setContentView.
        initInstances()
    }

    companion object {
        /**
         * Request code for editing a comment in FormPostActivity; it is matched in
         * onActivityResult.
         */
        private const val REQUEST_EDIT_COMMENT = 11111
    }

    /**
     * Sets up the RecyclerView, listeners and input behaviour. If a post was passed in, comment
     * paging starts at once; otherwise a spinner shows until refreshPost returns.
     */
    private fun initInstances() {

        adapter = CommentAdapter()

        layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false

        findViewById<ImageButton>(R.id.ibCamera).setOnClickListener(this)

        findViewById<ImageView>(R.id.ivComment).setOnClickListener(this)

        findViewById<ImageButton>(R.id.ibClearImage).setOnClickListener(this)

        findViewById<ImageButton>(R.id.ibSubmit).setOnClickListener(this)

        // Focusing the input scrolls to position 0, the post row. Losing focus cancels any pending
        // reply.
        findViewById<EditText>(R.id.etInputComment).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    scrollToPosition(0)
                } else {
                    clearReplying()
                }
            }
        }

        findViewById<EditText>(R.id.etInputComment).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Text that is empty after trimming tints submit with the default color. Any other
                // text uses the primary color.
                val colorId = if (s.toString().trim().length == 0) R.color.colorBtnDefault else R.color.colorPrimary
                val color = AppCompatResources.getColorStateList(this@PostActivity, colorId)
                ImageViewCompat.setImageTintList(findViewById<ImageButton>(R.id.ibSubmit), color)
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Requests the next page when the last visible row is within 5 of the end. For example, 6
        // visible rows starting at position 20 of 30 gives 26 >= 25, so a page loads. loadComments
        // ignores calls while loading or after ending.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                if (visibleItemCount + pastVisibleItems >= totalItemCount - 5) {
                    loadComments(lastComment)
                }
            }
        })


        // A post handed in by the intent lets comments load in parallel with the refresh. Setting
        // start here makes refreshPost skip a second first-page load.
        if (post != null) {
            adapter.notifyDataSetChanged()
            start = true
            loadComments(null)
        } else {
            showLoading()
        }

        refreshPost(false)

    }

    /**
     * Leaves reply mode: it hides the "replying to" label so the next send becomes a top-level
     * comment.
     */
    private fun clearReplying() {
        findViewById<CustomTextView>(R.id.tvReplying).visibility = View.GONE
        reply = null
    }

    /**
     * Fetches the post and replaces the local copy, reports it to the caller, and exits with a
     * dialog if the call fails or the post is flagged deleted. With onlyPost false, it starts the
     * first comment page unless one was already started.
     */
    private fun refreshPost(onlyPost: Boolean) {
        //get data from server
        val param = HashMap<String, Any?>()
        param["userId"] = MainActivity.uid
        param["postId"] = postId!!

        param["queue"] = "getOnePost"
        Contextor.callFunctions("content", param)
                .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                    override fun onComplete(task: Task<HttpsCallableResult>) {
                        // Hides the spinner from initInstances, because the post is about to be
                        // shown or the screen closed.
                        hideLoading()
                        if (!task.isSuccessful) {
                            showDialogExit(task.exception!!.getLocalizedMessage()!!)
                            return
                        }
                        val response = Response(task.result!!.data!!)

                        if (!response.success) {
                            showDialogExit(response.error!!.message!!)
                            return
                        }

                        val postData = PostData(response.data!!)
                        post = postData.post
                        // setCallbackPost runs before the deletion check, so the caller also
                        // receives a deleted post.
                        setCallbackPost()
                        if (post!!.delete) {
                            showDialogExit("Post has been deleted!")
                            return
                        }

                        adapter.notifyDataSetChanged()

                        if (!onlyPost && !start) {
                            start = true
                            loadComments(null)
                        }
                    }
                })
    }

    private fun showDialogExit(message: String) {
        // Closes the activity when the user dismisses the dialog.
        Contextor.showOKDialog(this@PostActivity, message, { _, _ -> finish() })
    }


    /**
     * Fetches one page of top-level comments after last, or the first page when last is null. The
     * loading flag is cleared on every path through the callback.
     */
    private fun loadComments(last: Comment?) {

        if (loading || ending)
            return
        loading = true

        val param = HashMap<String, Any>()
        param["userId"] = MainActivity.uid
        param["postId"] = post!!.id!!
        // Without a cursor, both cursor fields are sent as empty strings.
        param["lastDocTimestamp"] = if (last != null) last.timestampCreate!! else ""
        param["lastDocUserId"] = if (last != null) last.user!!.uid!! else ""

        param["queue"] = "getCommentPost"
        FirebaseFunctions.getInstance()
                .getHttpsCallable("content")
                .call(param)
                .continueWith { task ->

                    if (!task.isSuccessful) {
                        Contextor.getInstance().showToast(task.exception!!.getLocalizedMessage()!!)
                        loading = false
                        false
                    } else {
                        val response = Response(task.result!!.data!!)
                        if (!response.success) {
                            Contextor.getInstance().showToast(response.error!!.message!!)
                            loading = false
                           false
                        } else {
                            val list = CommentData(response.data!!).list
                            // skip comments that were already added locally
                            list!!.removeAll { newCommentIdList.indexOf(it.id) > -1 }
                            if (list.size == 0) {
                                loading = false
                                ending = true
                                false
                            } else {
                                // The last comment of this page is remembered before the append,
                                // so the scroll listener can request the next page from it.
                                lastComment = list[list.size - 1]
                                currentCommentList.addAll(currentCommentList.size, list)
                                adapter.setData(currentCommentList)
                                adapter.notifyDataSetChanged()
                                loading = false
                                // A page with fewer than 8 comments is taken as the final one, and
                                // paging stops.
                                if (list.size < 8)
                                    ending = true
                                true
                            }
                        }
                    }

                }
    }

    /**
     * index is an adapter position, so comment i is at i + 2. The smooth scroll is posted to run
     * 200 ms later.
     */
    private fun scrollToPosition(index: Int) {
        findViewById<RecyclerView>(R.id.recyclerView).postDelayed(
                {
                    layoutManager.smoothScrollToPosition(findViewById<RecyclerView>(R.id.recyclerView), RecyclerView.State(), index)
                }, 200)
    }

    /**
     * Only RESULT_OK results are handled; cancelled pickers, crops and edits change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PostBaseActivity.REQUEST_EDIT_POST) {
                post = data!!.getParcelableExtra<Post>("post")
                // Position 0 is the post row.
                adapter.notifyItemChanged(0)
                setCallbackPost()
            } else if (requestCode == REQUEST_EDIT_COMMENT) {
                val comment = data!!.getParcelableExtra<Comment>("comment")!!
                // Adapter position is list index plus 2. For example, updateIndex 3 redraws
                // position 5.
                currentCommentList.set(updateIndex, comment)
                adapter.setData(currentCommentList)
                adapter.notifyItemChanged(updateIndex + 2)
            } else if (requestCode == ImageUtils.REQUEST_SELECT_PICTURE) {
                val selectedUri = data?.data
                if (selectedUri != null) {
                    // A picked image goes straight into cropping, and the crop result comes back
                    // as UCrop.REQUEST_CROP.
                    ImageUtils.startCrop(this, selectedUri, 750)
                } else {
                    Contextor.showOKDialog(this, "Cannot retrieve selected image")
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                newImage = UCrop.getOutput(data!!)
                newImageWidth = UCrop.getOutputImageWidth(data)
                newImageHeight = UCrop.getOutputImageHeight(data)
                // Both dimensions are dereferenced before newImage is null-checked.
                newImageRatio = newImageWidth!!.toFloat() / newImageHeight!!
                if (newImage != null) {
                    findViewById<ImageButton>(R.id.ibCamera).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.imageWrapper).visibility = View.VISIBLE
                    // Shows the cropped image in the input area in place of the camera button.
                    ImageUtils.getInstance().setImageWithCache(findViewById<ImageView>(R.id.ivComment), null, newImage)
                } else {
                    Contextor.getInstance().showToast("Cannot retrieve cropped image")
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == ImageUtils.REQUEST_CODE_ASK_PERMISSIONS) {
            // An interrupted request delivers no results and counts as refused.
            ImageUtils.requestPermissionsResult(this, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * While a reply is pending, the first back press cancels it instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (findViewById<CustomTextView>(R.id.tvReplying).visibility == View.VISIBLE) {
            clearReplying()
        } else
            super.onBackPressed()
    }

    /**
     * Cancels an image upload still in progress before the screen is torn down.
     */
    override fun onDestroy() {
        if (uploadTask != null)
            uploadTask!!.cancel()
        super.onDestroy()
    }

    /**
     * Opens FormPostActivity in edit mode with the post and comment. The result is handled under
     * REQUEST_EDIT_COMMENT.
     */
    override fun onEditCommentClicked(comment: Comment) {
        val intent = Intent(this, FormPostActivity::class.java)
        intent.putExtra("edit", true)
        intent.putExtra("post", post)
        intent.putExtra("comment", comment)
        startActivityForResult(intent, REQUEST_EDIT_COMMENT)

        // The index comes from equality lookup in currentCommentList and is read back when the
        // edit result arrives.
        updateIndex = currentCommentList.indexOf(comment)
    }

    /**
     * Deletes a comment or reply on the server, then removes it locally. Deleting a top-level
     * comment also removes the loaded replies that point at it.
     */
    override fun onDeleteCommentClicked(comment: Comment) {
        val user = HashMap<String, Any>()
        user.put("uid", MainActivity.uid)
        user.put("name", MainActivity.me!!.name!!)
        user.put("imageUrl", MainActivity.me!!.imageUrl!!)

        val param = HashMap<String, Any>()
        param.put("user", user)
        param.put("clubPosted", false)
        // A non-null commentId marks the item as a reply to that comment. A reply is deleted by
        // replyId, and a comment by commentId.
        if (comment.commentId != null) {
            param.put("replyId", comment.id!!)
            param.put("queue", "deleteReplyPost")
        } else {
            param.put("commentId", comment.id!!)
            param.put("queue", "deleteCommentPost")
        }
        showLoading()
        FirebaseFunctions.getInstance().getHttpsCallable("content").call(param).continueWith { task ->
            hideLoading()
            if (task.isSuccessful) {
                val response = Response(task.result!!.data!!)
                if (response.success) {
                    val indexes = ArrayList<Int>()
                    indexes.add(currentCommentList.indexOf(comment))
                    // Only comments with replies are scanned for children, matched by reply flag
                    // and a commentId equal to this comment's id.
                    if (comment.stats!!.reply > 0) {
                        for (item in currentCommentList) {
                            if (item.reply && item.commentId == comment.id)
                                indexes.add(currentCommentList.indexOf(item))
                        }
                    }
                    // Removing from the highest index down keeps lower indexes valid. For example,
                    // [2, 5, 6] is removed as 6, 5, 2.
                    Collections.sort(indexes, Collections.reverseOrder())
                    for (index in indexes) {
                        currentCommentList.removeAt(index)
                    }
                    // Only top-level comments count toward the post's comment total, so replies
                    // leave it unchanged.
                    if (comment.commentId == null) {
                        post!!.stats!!.comment = post!!.stats!!.comment - 1
                        setCallbackPost()
                    }
                    adapter.setData(currentCommentList)
                    adapter.notifyDataSetChanged()
                } else {
                    Contextor.showOKDialog(this, response.error!!.message!!)
                }
            } else {
                Contextor.getInstance().showLongToast(task.exception!!.getLocalizedMessage()!!)
            }
            true
        }
    }

    /**
     * Deletes the whole post. On success, wasDeleted is reported to the caller before the screen
     * finishes.
     */
    override fun onDeletePostClicked(post: Post, index: Int) {
        showLoading()
        Contextor.deletePost(post)
                .continueWith {
                    task ->
                    hideLoading()
                    if (task.isSuccessful) {
                        val response = Response(task.result!!.data!!)
                        if (response.success) {
                            wasDeleted = true
                            setCallbackPost()
                            finish()
                        } else {
                            Contextor.showOKDialog(this, response.error!!.message!!)
                        }
                    } else {
                        Contextor.getInstance().showLongToast(task.exception!!.getLocalizedMessage()!!)
                    }
                    true
                }
    }

    /**
     * Saves the reaction by postId and reports the post to the caller again.
     */
    override fun onSavePostReaction(post: Post, reaction: String) {
        Contextor.getInstance().saveReaction("post", reaction, postId!!, null)
        setCallbackPost()
    }

    override fun onFavoritePost(post: Post, favorite: Boolean) {
        Contextor.getInstance().saveFavorite("post", postId!!, favorite)
        setCallbackPost()
    }

    override fun onSeeMoreReplyClicked(comment: Comment) {
        seeMoreReply(comment)
    }

    override fun onReplyCommentClicked(comment: Comment) {
        reply = comment
        findViewById<CustomTextView>(R.id.tvReplying).visibility = View.VISIBLE
        findViewById<CustomTextView>(R.id.tvReplying).text = getString(R.string.replying_to, comment.user!!.name!!)
        findViewById<EditText>(R.id.etInputComment).requestFocus()
        showKeyboard()
        scrollToPosition(currentCommentList.indexOf(comment) + 2)
    }

    override fun onSaveCommentReaction(comment: Comment, reaction: String) {
        // The target type follows the comment's reply flag: "reply" for replies and "comment"
        // otherwise.
        Contextor.getInstance().saveReaction(if (comment.reply) "reply" else "comment", reaction, postId!!, comment.id)
    }

    override fun onFavoriteComment(comment: Comment, favorite: Boolean) {
        Contextor.getInstance().saveFavorite(if (comment.reply) "reply" else "comment", comment.id!!, favorite)
    }

    /**
     * Both the camera button and the image preview start image picking through
     * ImageUtils.checkPhotoPermission.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibCamera -> ImageUtils.checkPhotoPermission(this)


            R.id.ivComment -> ImageUtils.checkPhotoPermission(this)

            R.id.ibClearImage -> {
                newImage = null
                // Clearing drops the cropped uri and any uploaded url and size, so the next
                // comment is sent without an image.
                image = Post.Image()
                showTempImage(null)
            }

            R.id.ibSubmit -> checkComment()

        }
    }

    /**
     * A null url restores the camera button and hides the preview. A non-null url shows that image
     * in the preview.
     */
    private fun showTempImage(imageUrl: String?) {
        if (imageUrl != null) {
            findViewById<ImageButton>(R.id.ibCamera).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.imageWrapper).visibility = View.VISIBLE
            ImageUtils.getInstance().setImageWithCache(findViewById<ImageView>(R.id.ivComment), imageUrl)
        } else {
            findViewById<ImageButton>(R.id.ibCamera).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.imageWrapper).visibility = View.GONE
        }
    }

    /**
     * The text is required, and the image is optional. The loading spinner shown here is hidden by
     * addComment's completion or by a failed image upload.
     */
    private fun checkComment() {

        val details = findViewById<EditText>(R.id.etInputComment).text.toString().trim()

        if (details.isEmpty()) {
            Contextor.showOKDialog(this@PostActivity, "Comment is required!")
            return
        }

        showLoading()

        //Check Image
        if (newImage != null) {
            uploadImageAndComment(details)
        } else {
            addComment(details)
        }
    }

    /**
     * Uploads the cropped file, then requests its download url, fills image from it and the crop
     * size, and finally calls addComment. A failure at either step hides the spinner and shows a
     * dialog.
     */
    private fun uploadImageAndComment(detail: String) {
        val storage = FirebaseStorage.getInstance()

        // Create a storage reference from our app
        val storageRef = storage.reference

        val path: String = ImageUtils.getInstance().getImagePath(newImage!!)!!

        val file = Uri.fromFile(File(path))
        // Files are stored under images/users/<uid>/ and keep the local file name.
        val uploadRef = storageRef.child("images/users/" + MainActivity.uid + "/" + file.lastPathSegment)
        uploadTask = uploadRef.putFile(file)

        // Register observers to listen for when the upload is done or if it fails
        uploadTask!!.addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> { taskSnapshot ->
            val downloadUrl = taskSnapshot.metadata!!.getReference()!!.getDownloadUrl()

            downloadUrl.addOnSuccessListener { uri ->
                image.url = uri.toString()
                image.width = newImageWidth
                image.height = newImageHeight
                image.ratio = newImageRatio

                addComment(detail)
            }.addOnFailureListener {
                hideLoading()
                Contextor.showOKDialog(this,"Image uploading failed\nplease check your internet")
            }
        }).addOnFailureListener(OnFailureListener {
            hideLoading()
            Contextor.showOKDialog(this,"Image uploading failed\nplease check your internet")
        })
    }

    /**
     * Replaces the activity result with the current post, its index and the deletion flag. It is
     * called after each post change so the caller always gets the latest state.
     */
    private fun setCallbackPost() {
        val returnIntent = Intent()
        returnIntent.putExtra("postIndex", postIndex)
        returnIntent.putExtra("post", post)
        returnIntent.putExtra("wasDeleted", wasDeleted)
        setResult(Activity.RESULT_OK, returnIntent)
    }

    /**
     * Sends a new comment, or a reply when reply is set, then inserts the returned item locally
     * and resets the input, reply mode and image.
     */
    internal fun addComment(detail: String) {

        val me = MainActivity.me
        // Without the signed-in user's profile, nothing is sent.
        if (me == null) {
            Contextor.showOKDialog(this@PostActivity,"Something's wrong\nplease try again later")
            return
        }
        val user = HashMap<String, Any>()
        user.put("uid", MainActivity.uid)
        user.put("name", me.name!!)
        user.put("imageUrl", me.imageUrl!!)

        val imageMap = HashMap<String, Any>()
        imageMap.put("url", image.url ?: "")
        // Width, height and ratio are set together in uploadImageAndComment, so width alone
        // decides whether all three are sent.
        if (image.width != null) {
            imageMap.put("width", image.width!!)
            imageMap.put("height", image.height!!)
            imageMap.put("ratio", image.ratio!!)
        }

        val param = HashMap<String, Any>()
        param["user"] = user
        param["postId"] = postId!!
        param["detail"] = detail
        param["image"] = imageMap
        param["clubPosted"] = false
        param["queue"] = if (reply != null) "setReplyPost" else "setCommentPost"
        if (reply != null) {
            // When answering a reply, the new reply still belongs to that reply's parent comment:
            // commentId is the parent, and toReplyId names the reply being answered. When
            // answering a top-level comment, commentId is that comment's id.
            if (reply!!.commentId != null) {
                param["commentId"] = reply!!.commentId!!
                param["toReply"] = false
                param["toReplyId"] = reply!!.id!!
            } else {
                param["commentId"] = reply!!.id!!
            }
        }
        FirebaseFunctions.getInstance().getHttpsCallable("content").call(param).continueWith { task ->
            hideLoading()
            hideKeyboard()
            if (task.isSuccessful) {
                val response = Response(task.result!!.data!!)
                if (response.success) {
                    var i = 0
                    if (reply != null) {
                        val comment = CommentData(response.data!!).reply
                        // Recording the id keeps later server pages from inserting this item a
                        // second time.
                        newCommentIdList.add(comment!!.id!!)
                        // A new reply goes directly below the item it answers. A top-level comment
                        // goes first, and the post's comment count goes up by one.
                        i = currentCommentList.indexOf(reply!!) + 1
                        currentCommentList.add(i,comment)
                    } else {
                        val comment = CommentData(response.data!!).comment
                        newCommentIdList.add(comment!!.id!!)
                        currentCommentList.add(0, comment)
                        post!!.stats!!.comment = post!!.stats!!.comment + 1
                    }
                    reply = null
                    findViewById<CustomTextView>(R.id.tvReplying).visibility = View.GONE

                    findViewById<EditText>(R.id.etInputComment).setText("")
                    // Reuses the clear-image click branch to reset newImage, image and the
                    // preview.
                    findViewById<ImageButton>(R.id.ibClearImage).performClick()

                    adapter.setData((currentCommentList))
                    adapter.notifyDataSetChanged()
                    // i is 0 for a top-level comment, so the scroll goes to position 2, the first
                    // comment row.
                    scrollToPosition(i+2)
                } else {
                    Contextor.showOKDialog(this, response.error!!.message!!)
                }
            } else {
                Contextor.getInstance().showLongToast(task.exception!!.getLocalizedMessage()!!)
            }
            true
        }
    }

    /**
     * Loads more replies after the given reply. Its parent id, timestamp and user id form the
     * cursor, and the results are inserted directly below it.
     */
    private fun seeMoreReply(reply: Comment) {
        val param = HashMap<String, Any>()
        param["userId"] = MainActivity.uid
        param["postId"] = postId!!
        param["commentId"] = reply.commentId!!
        param["lastDocTimestamp"] = reply.timestampCreate!!
        param["lastDocUserId"] = reply.user!!.uid!!
        param["queue"] = "getReplyPost"
        FirebaseFunctions.getInstance().getHttpsCallable("content").call(param).continueWith { task ->
            if (!task.isSuccessful) {
                Contextor.getInstance().showToast(task.exception!!.getLocalizedMessage()!!)
                false
            } else {
                val response = Response(task.result!!.data!!)
                if (!response.success) {
                    Contextor.getInstance().showToast(response.error!!.message!!)
                    false
                } else {
                    val list = CommentData(response.data!!).list
                    // skip replies that were already added locally
                    list!!.removeAll { newCommentIdList.indexOf(it.id) > -1 }
                    val index = currentCommentList.indexOf(reply)
                    // The "see more" option on the cursor item is turned off even when no further
                    // replies come back.
                    currentCommentList[index].showSeeMoreReply = false
                    if (list.size > 0)
                        currentCommentList.addAll(index + 1, list)
                    adapter.setData(currentCommentList)
                    adapter.notifyDataSetChanged()
                    true
                }
            }
        }
    }

    /**
     * Lays out the post at position 0, a header with the comment count at 1, and comments from
     * position 2 on. Comment rows read dao at position - 2.
     */
    private inner class CommentAdapter : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

        var dao: List<Comment>? = null
            internal set

        private val TYPE_POST = 1
        private val TYPE_HEADER = 2
        private val TYPE_COMMENT = 3

        fun setData(dao: List<Comment>) {
            this.dao = dao
        }

        /**
         * With no post there are no rows. A null or empty list shows only the post row, so the
         * header is hidden. For example, 3 comments give 5 rows.
         */
        override fun getItemCount(): Int {
            if (post == null) return 0
            return if (dao == null)
                1
            else if (dao!!.size == 0)
                dao!!.size + 1
            else
                dao!!.size + 2
        }

        override fun getItemViewType(position: Int): Int {
            return when(position) {
                0 -> TYPE_POST
                1 -> TYPE_HEADER
                else -> TYPE_COMMENT
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentAdapter.ViewHolder {
            if (viewType == TYPE_POST) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.post, parent, false)
                return ViewHolder(view, viewType)
            } else if (viewType == TYPE_HEADER) {
                val view = TextView(parent.context)
                view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                var px16 = Contextor.getInstance().dpToPx(16)
                var px12 = Contextor.getInstance().dpToPx(12)
                view.setPadding(px16, px12, px16, px12)
                view.textSize = 18f
                view.setTypeface(view.typeface, Typeface.BOLD)
                return ViewHolder(view, viewType)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_post, parent, false)
                return ViewHolder(view, viewType)
            }

        }

        override fun onBindViewHolder(holder: CommentAdapter.ViewHolder, position: Int) {
            val itemViewType = holder.itemViewType
            if (itemViewType == TYPE_POST) {
                holder.postView.initView(PostListView.ContentType.POST)
                holder.postView.setPost(post!!, position)
            } else if (itemViewType == TYPE_HEADER) {
                holder.textView.text = getString(R.string.comments) + "(${post!!.stats!!.comment})"
            } else if (itemViewType == TYPE_COMMENT) {
                val comment = dao!![position - 2]
                // Compares the comment author's uid with the post author's uid.
                val isOwner = comment.user!!.uid == post!!.user!!.uid
                holder.postView.initView(PostListView.ContentType.COMMENT_LIST)
                holder.postView.setComment(comment, isOwner)
            }
        }

        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

            /**
             * Only the field for the holder's view type is initialized. Reading the other one
             * throws.
             */
            internal lateinit var postView : PostListView
            internal lateinit var textView : TextView

            init {
                if (viewType == TYPE_POST || viewType == TYPE_COMMENT) {
                    postView = PostListView(itemView)
                } else if (viewType == TYPE_HEADER) {
                    textView = itemView as TextView
                }
            }
        }

    }

}
