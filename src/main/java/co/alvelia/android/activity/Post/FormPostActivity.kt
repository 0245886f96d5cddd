/*
 * Lets the user write a new post, comment on a post, or edit an existing post, comment or reply,
 * with at most one cropped image attached. The intent extras read in onCreate pick the mode, and
 * initInstances wires the views and prefills the form when editing. Tapping post runs
 * checkComment, which validates the text and either uploads the new image to Firebase Storage
 * first or goes straight to updateComment. updateComment sends a map to the callable function
 * "content", whose "queue" entry selects the server action, and on success it returns the result
 * with setResult. Image picking runs from the permission check to the picker to the crop step, and
 * onActivityResult stores the cropped file and its size in fields that the upload reads later.
 */
package co.alvelia.android.activity.Post

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Comment
import co.alvelia.android.model.Post
import co.alvelia.android.model.PostData
import co.alvelia.android.model.Response
import co.alvelia.android.util.ImageUtils

import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.yalantis.ucrop.UCrop

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

/**
 * Screen state is held in fields shared by the click, upload and activity-result callbacks, so any
 * of these fields may be changed by a callback that completes later.
 */
class FormPostActivity : BaseActivity(), View.OnClickListener {

    private lateinit var ivProfile: CircleImageView
    private lateinit var tvPost: TextView
    private lateinit var etDetail: EditText
    private lateinit var tvInsertImage: TextView
    private lateinit var imageWrapper: RelativeLayout
    private lateinit var ivComment: ImageView
    private lateinit var ibClearImage: ImageButton
    private lateinit var tvCounter: TextView

    /**
     * Size of the last cropped image, set in onActivityResult and copied into image only after its
     * upload succeeds.
     */
    internal var newImageWidth: Int? = null
    internal var newImageHeight: Int? = null
    internal var newImageRatio: Float? = null
    /**
     * Non-null only after a successful crop; checkComment uses it to choose between uploading an
     * image first and submitting directly.
     */
    private var newImage: Uri? = null
    /**
     * Kept so that onDestroy can cancel an upload that is still running.
     */
    private var uploadTask: UploadTask? = null

    private var edit: Boolean = false
    private var isPost: Boolean = false
    private var post: Post? = null
    private var comment: Comment? = null
    /**
     * Image attached to the submission; a null url means no image. It is prefilled in edit mode
     * and reset to an empty Image by showTempImage(null).
     */
    private var image: Post.Image = Post.Image()
    /**
     * Not used here beyond being passed back with an edited post, so the caller can find the item
     * it came from.
     */
    private var postIndex = 0
    private val maxPost = 280

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_post)

        // Missing extras default to false, 0 or null, which gives four modes: edit with comment
        // edits a comment, edit without comment edits post, a post without edit adds a comment to
        // it, and anything else is a new post.
        edit = intent.getBooleanExtra("edit", false)
        postIndex = intent.getIntExtra("postIndex", 0)
        post = intent.getParcelableExtra("post")
        comment = intent.getParcelableExtra("comment")

        setActionBar("Glurr Talk").setDisplayHomeAsUpEnabled(true)

        initInstances()
    }

    private fun initInstances() {
        ivProfile = findViewById(R.id.ivProfile)
        tvPost = findViewById(R.id.tvPost)
        etDetail = findViewById(R.id.etDetail)
        tvInsertImage = findViewById(R.id.tvInsertImage)
        imageWrapper = findViewById(R.id.imageWrapper)
        ivComment = findViewById(R.id.ivComment)
        ibClearImage = findViewById(R.id.ibClearImage)
        tvCounter = findViewById(R.id.tvCounter)

        // False only when editing a comment; for every other mode, including a new comment on a
        // post, the counter is shown and the length limit applies.
        isPost = (!edit || comment == null)
        if (isPost) tvCounter.text = "$maxPost"
        else {
            tvCounter.visibility = View.GONE
        }

        if (MainActivity.me != null) {
            ImageUtils.instance.setImageWithCache(ivProfile, MainActivity.me!!.imageUrl)
        }
        etDetail.hint =
            if(post != null) "Write a comment..." else "What's happening?"
        etDetail.requestFocus()
        etDetail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Remaining characters, ignoring leading and trailing control/space characters
                var currentLength = maxPost - s.toString().trim { it <= ' ' }.length
                tvCounter.text = currentLength.toString()
            }
        })

        ivComment.setOnClickListener(this)
        tvInsertImage.setOnClickListener(this)
        ibClearImage.setOnClickListener(this)
        tvPost.setOnClickListener(this)

        // In edit mode the form is prefilled; editing a post needs post and its images list to be
        // non-null, and only the first image is used.
        if (edit) {
            if (comment != null) {
                if (comment!!.image != null)
                    image = comment!!.image!!
                setData(comment!!.detail!!, image.url)
            } else {
                val images = post!!.images!!
                if (images.isNotEmpty())
                    image = images[0]
                setData(post!!.detail!!, image.url)
            }
        }
    }

    private fun setData(detail: String, imageUrl: String?) {
        showTempImage(imageUrl)
        etDetail.setText(detail)
    }

    /**
     * A null or empty url hides the preview and also clears image, so a later submit sends no
     * image.
     */
    private fun showTempImage(imageUrl: String?) {
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            tvInsertImage.visibility = View.GONE
            imageWrapper.visibility = View.VISIBLE
            ImageUtils.instance.setImageWithCache(ivComment, imageUrl)
        } else {
            tvInsertImage.visibility = View.VISIBLE
            imageWrapper.visibility = View.GONE
            image = Post.Image()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvPost -> {
                checkComment()
            }
            R.id.tvInsertImage, R.id.ivComment -> {
                ImageUtils.checkPhotoPermission(this)
            }
            R.id.ibClearImage -> {
                // Drops a pending crop and, through showTempImage(null), any existing image, so
                // the submission goes without an image.
                newImage = null
                showTempImage(null)
            }
            else -> {
            }
        }
    }

    /**
     * The empty check runs before the length check, so whitespace-only text gets "Detail is
     * required!"; for example 281 characters in post mode shows the over-limit dialog. showLoading
     * is shown here and is hidden on every result path of the upload and of the call.
     */
    private fun checkComment() {
        val detail = etDetail.text.toString().trim()
        if (detail.isEmpty()) {
            Contextor.showOKDialog(this, "Detail is required!")
        } else if (isPost && detail.length > maxPost) {
            Contextor.showOKDialog(this, "Detail has over $maxPost chars!")
        } else {
            showLoading()
            if (newImage != null) {
                uploadImageAndComment(detail)
            } else {
                updateComment(detail)
            }
        }
    }

    private fun uploadImageAndComment(detail: String) {
        // Create a storage reference from our app
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        val inputUri = Uri.fromFile(File(ImageUtils.instance.getImagePath(newImage!!)))

        val uploadRef =
            storageRef.child("images/users/" + MainActivity.uid + "/" + inputUri.lastPathSegment)
        uploadTask = uploadRef.putFile(inputUri)

        uploadTask!!.addOnSuccessListener { taskSnapshot ->
            val downloadUrl = taskSnapshot.metadata!!.reference!!.downloadUrl
            downloadUrl
                .addOnSuccessListener { uri ->
                    val url = uri.toString()
                    image.url = url
                    image.width = newImageWidth
                    image.height = newImageHeight
                    image.ratio = newImageRatio
                    updateComment(detail)
                }
                .addOnFailureListener {
                    hideLoading()
                    Contextor.showOKDialog(this, "Image uploading failed\nplease check your internet")
                }
        }.addOnFailureListener {
            // Handle unsuccessful uploads
            hideLoading()
            Contextor.showOKDialog(
                this,
                "Image uploading failed\nplease check your internet"
            )
        }

    }

    /**
     * user, its name and imageUrl must be non-null, or the !! throws before any request is sent.
     */
    private fun updateComment(detail: String) {
        val user = MainActivity.me!!
        val userMap = HashMap<String, Any?>()
        userMap["uid"] = MainActivity.uid
        userMap["name"] = user.name!!
        userMap["imageUrl"] = user.imageUrl!!

        // url falls back to "" when there is no image; width, height and ratio are sent together
        // only when width is set, so height and ratio must also be set then.
        val imageMap = HashMap<String, Any>()
        imageMap["url"] = image.url ?: ""
        if (image.width != null) {
            imageMap["width"] = image.width!!
            imageMap["height"] = image.height!!
            imageMap["ratio"] = image.ratio!!
        }

        val dataMap = HashMap<String, Any>()
        dataMap["user"] = userMap
        user.tutorId?.let { dataMap["tutorId"] = it }
        dataMap["subjects"] = listOf<String>()
        dataMap["detail"] = detail

        // Left empty when there is no image url, so posts send an empty list while comments always
        // send imageMap, whose url may be "".
        val images = mutableListOf<Any>()
        if (image.url != null) {
            images.add(imageMap)
        }
        // The queue picks the server action: a comment with a commentId is a reply under that
        // comment, one without is a top-level comment, a new entry on a given post is a new
        // comment on it, anything else is a post.
        if (edit) {
            dataMap["postId"] = post!!.id!!
            if (comment != null) {
                dataMap["image"] = imageMap
                if (comment!!.commentId != null) {
                    dataMap["replyId"] = comment!!.id!!
                    dataMap["commentId"] = comment!!.commentId!!
                    dataMap["queue"] = "setReplyPost"
                } else {
                    dataMap["commentId"] = comment!!.id!!
                    dataMap["queue"] = "setCommentPost"
                }
            } else {
                dataMap["images"] = images
                dataMap["queue"] = "setPost"
            }
        } else if (post != null) {
            dataMap["postId"] = post!!.id!!
            dataMap["image"] = imageMap
            dataMap["queue"] = "setCommentPost"
        } else {
            dataMap["images"] = images
            dataMap["queue"] = "setPost"
        }

        // continueWith is given no executor, so the callback runs on the main thread, where the
        // loading and keyboard can be hidden and dialogs shown.
        FirebaseFunctions.getInstance()
            .getHttpsCallable("content")
            .call(dataMap)
            .continueWith { task: Task<HttpsCallableResult?> ->
                hideLoading()
                hideKeyboard()
                if (task.isSuccessful) {
                    val response = Response(task.result!!.data!!)
                    if (response.success) {
                        val returnIntent = Intent()
                        // For a new post or a new comment, the returned "post" is built from the
                        // server response rather than from local data.
                        if(!edit) {
                            returnIntent.putExtra(
                                "post",
                                PostData(response.data!!).post
                            )
                        }
                        else if(comment != null) {
                            // for edit comment
                            if (image.url == null)
                                image.url = ""
                            comment!!.detail = detail
                            comment!!.image = image
                            returnIntent.putExtra("comment", comment)
                        } else {
                            // for edit post
                            val imageList = mutableListOf<Post.Image>()
                            if(image.url != null)
                                imageList.add(image)
                            post!!.detail = detail
                            post!!.images = imageList
                            returnIntent.putExtra("post", post)
                            returnIntent.putExtra("postIndex", postIndex)
                        }
                        setResult(RESULT_OK, returnIntent)
                        finish()
                    } else {
                        Contextor.showOKDialog(
                            this, response.error!!.message!!
                        )
                    }

                } else {
                    // A failed call, as opposed to a success=false response, shows the exception
                    // text as a toast and keeps the screen open.
                    Contextor.getInstance().showLongToast(task.exception!!.localizedMessage)
                }
                true
            }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker or crop, are ignored. A picked
     * image goes to the crop step, and only the crop result sets newImage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                ImageUtils.REQUEST_SELECT_PICTURE -> {
                    val resultUri = data?.data
                    if (resultUri != null)
                        ImageUtils.startCrop(this, resultUri, 750)
                    else
                        Contextor.showOKDialog(this, "Cannot retrieve selected image")
                }
                UCrop.REQUEST_CROP -> {
                    newImage = UCrop.getOutput(data!!)
                    newImageWidth = UCrop.getOutputImageWidth(data)
                    newImageHeight = UCrop.getOutputImageHeight(data)
                    // Example: a 750x500 crop gives a ratio of 1.5. It is computed before the null
                    // check on newImage, so both size extras must be present.
                    newImageRatio = newImageWidth!!.toFloat() / newImageHeight!!
                    if (newImage != null) {
                        tvInsertImage.visibility = View.GONE
                        imageWrapper.visibility = View.VISIBLE
                        ImageUtils.instance.setImageWithCache(ivComment, null, newImage!!)
                    } else {
                        Contextor.getInstance().showToast("Cannot retrieve cropped image")
                    }

                }
                else -> {
                }
            }
        }

    }

    /**
     * Only the photo permission request is handled here; every other code goes to the base
     * implementation.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            ImageUtils.REQUEST_CODE_ASK_PERMISSIONS -> {
                // An interrupted request delivers no results and counts as refused.
                ImageUtils.requestPermissionsResult(this, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
            }

            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops an image upload that is still running when the screen is destroyed; it does
        // nothing if no upload was started.
        uploadTask?.cancel()
    }

}
