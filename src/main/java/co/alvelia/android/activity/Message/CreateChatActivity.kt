/*
 * Lets the signed-in user name a group chat, write its first message, optionally upload a group
 * picture, and send all of it to a callable cloud function. The members come from
 * ChooseStudentActivity.savedStudentList. They are listed through the inner adapter and merged
 * into the request along with the current user, taken from MainActivity's static fields. Picking a
 * picture runs through a permission check, a gallery pick, a crop and then a Firebase Storage
 * upload, whose download URL replaces imageUrl. On success the screen returns RESULT_OK with a
 * "finish" extra and closes itself.
 */
package co.alvelia.android.activity.Message

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.model.User
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.view.StudentListView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.yalantis.ucrop.UCrop

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

class CreateChatActivity : BaseActivity(), View.OnClickListener {
    private lateinit var db: DatabaseReference
    /**
     * Shown over the group picture while an upload and its download-URL lookup are running, and
     * hidden again on every outcome of either step.
     */
    internal lateinit var imageOverlay: FrameLayout
    private lateinit var tvStudentCount: TextView
    internal lateinit var ivGroupImage: CircleImageView
    private lateinit var etGroupName: EditText
    private lateinit var etMessage: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnCreateChat: AppCompatButton

    /**
     * Kept as a field so that onDestroy can stop an upload that is still running when the screen
     * goes away.
     */
    private var uploadTask: UploadTask? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: CreateChatAdapter
    /**
     * Group picture URL sent to the function; it stays at this preset default unless an upload
     * finishes and its download URL is stored here.
     */
    var imageUrl = "https://i.imgur.com/zPVRomY.png"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_chat)
        setActionBar("Create Chat").setDisplayHomeAsUpEnabled(true)
        initInstances()
    }

    private fun initInstances() {
        db = FirebaseDatabase.getInstance().reference
        imageOverlay = findViewById(R.id.imageOverlay)
        tvStudentCount = findViewById(R.id.tvStudentCount)
        ivGroupImage = findViewById(R.id.ivGroupImage)
        etGroupName = findViewById(R.id.etGroupName)
        etMessage = findViewById(R.id.etMessage)
        recyclerView = findViewById(R.id.recyclerView)
        btnCreateChat = findViewById(R.id.btnCreateChat)

        ivGroupImage.setOnClickListener(this)
        btnCreateChat.setOnClickListener(this)

        adapter = CreateChatAdapter()
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        // With three chosen students this reads as the students string followed by "(3)".
        tvStudentCount.text = getString(R.string.students) + "(" + ChooseStudentActivity.savedStudentList.size+")"
        // The adapter keeps a reference to this same list rather than a copy, so its rows reflect
        // the list as it stands whenever they are bound.
        adapter.setStudents(ChooseStudentActivity.savedStudentList)
        adapter.notifyDataSetChanged()
    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.ivGroupImage -> ImageUtils.checkPhotoPermission(this)
            R.id.btnCreateChat -> {
                // Trimming means a name or message made only of spaces counts as empty and is
                // rejected below.
                val groupName = etGroupName.text.toString().trim()
                val message = etMessage.text.toString().trim()
                if(TextUtils.isEmpty(groupName) || TextUtils.isEmpty(message))
                    Contextor.instance.showToast("Group name & message are required")
                else{
                    createGroupChat(groupName, message)
                }
            }
        }
    }

    private fun createGroupChat(groupName: String, message: String){
        // Members are keyed by uid, so a duplicate uid keeps only its last entry; any null image,
        // name or uid on a student makes the !! calls throw before any request is sent.
        val users = HashMap<String, HashMap<String, String>>()
        for(student in ChooseStudentActivity.savedStudentList){
            val user = HashMap<String, String>()
            user["imageUrl"] = student.imageUrl!!
            user["name"] = student.name!!
            user["uid"] = student.uid!!

            users[student.uid!!] = user
        }
        // The creator is added last under their own uid, so if they also appear in the student
        // list, this entry replaces theirs.
        val user = HashMap<String, String>()
        user["imageUrl"] = MainActivity.userimage!!
        user["name"] = MainActivity.username!!
        user["uid"] = MainActivity.uid!!
        users[MainActivity.uid!!] = user

        val details = HashMap<String, Any>()
        details["detail"] = message
        details["title"] = groupName
        details["imageUrl"] = imageUrl
        details["user"] = user
        details["users"] = users
        // Tells the single "server" function which job this call is for.
        details["queue"] = "createGroupChat"

        // Every completion path calls hideLoading before it branches, so the loading state is
        // always cleared.
        showLoading()
        FirebaseFunctions.getInstance()
            .getHttpsCallable("server")
            .call(details)
            .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    hideLoading()
                    // Failure can come at two levels: the call itself fails with an exception, or
                    // it succeeds but the returned Response reports success false with an error.
                    if (!task.isSuccessful) {
                        val e = task.exception!!
                        Contextor.showOKDialog(this@CreateChatActivity, e.localizedMessage)
                    } else {
                        val result = task.result!!.data
                        val response = Response(result!!)
                        if (!response.success) {
                            val error = response.error!!
                            Contextor.showOKDialog(this@CreateChatActivity, error.message)

                        } else {
                            // The caller receives RESULT_OK plus a "finish" flag, and this screen
                            // closes only after the server confirms.
                            val intent = Intent()
                            intent.putExtra("finish", true)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Cancelled or failed picks and crops are ignored here.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A finished crop starts the upload; a missing output URI only shows a toast.
                UCrop.REQUEST_CROP -> {
                    val resultUri = UCrop.getOutput(intent!!)
                    if (resultUri != null) {
                        prepareImageData(resultUri)
                    } else {
                        Contextor.instance.showToast("Cannot retrieve cropped image")
                    }
                }

                // image picked from the gallery
                ImageUtils.REQUEST_SELECT_PICTURE -> {
                    val selectedUri = intent?.data
                    if (selectedUri != null) {
                        // The gallery choice goes to the cropper, whose result comes back to this
                        // method under UCrop.REQUEST_CROP.
                        ImageUtils.startCrop(this, selectedUri, 400, true)
                    } else {
                        Contextor.showOKDialog(this, "Cannot retrieve selected image")
                    }
                }
            }
        }
    }

    /**
     * Uploads the cropped picture in two steps, putFile and then a download-URL lookup, and
     * updates imageUrl only after both succeed. If Create is pressed in the meantime, the previous
     * URL is sent.
     */
    fun prepareImageData(selectedImage: Uri){
        imageOverlay.visibility = View.VISIBLE
        val storageRef = FirebaseStorage.getInstance().reference

        val imagePath = ImageUtils.instance.getImagePath(selectedImage)
        val imageUri = Uri.fromFile(File(imagePath))
        val uid = MainActivity.uid
        uploadTask = storageRef.child("images/users/" + uid + "/" + imageUri.lastPathSegment).putFile(imageUri)

        uploadTask!!.addOnSuccessListener {
            it.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri ->
                imageOverlay.visibility = View.GONE
                // The same URL is shown in the circular image and later sent as the group's
                // imageUrl.
                imageUrl = uri.toString()
                ImageUtils.instance.setImageWithCache(
                    ivGroupImage,
                    imageUrl
                )
            }.addOnFailureListener {
                imageOverlay.visibility = View.GONE
                Contextor.instance.showToast("Image uploading failed\nplease check your internet")
            }
        }.addOnFailureListener {
            imageOverlay.visibility = View.GONE
            Contextor.instance.showToast("Image uploading failed\nplease check your internet")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Any other request code goes to the base class.
        when (requestCode) {
            // photo permission request; an interrupted request (no results) counts as denied
            ImageUtils.REQUEST_CODE_ASK_PERMISSIONS -> ImageUtils.requestPermissionsResult(
                this, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED
            )
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops an upload that is still running when the screen closes.
        if(uploadTask != null){
            uploadTask!!.cancel()
        }
    }

    /**
     * Read-only list of the chosen students, one row per student, using the list_student_chat
     * layout.
     */
    inner class CreateChatAdapter : RecyclerView.Adapter<CreateChatAdapter.ViewHolder>(){
        /**
         * Stays null until setStudents is called; until then the list shows no rows.
         */
        private var students: List<User>? = null

        fun setStudents(students: List<User>){
            this.students = students
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
            internal var listView = StudentListView(itemView)
        }

        override fun getItemCount(): Int {
            return if(students == null) 0 else students!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_student_chat, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Every row is bound with the same pageName from the companion object.
            holder.listView.bindModel(students!![position], pageName)
        }
    }

    companion object {
        /**
         * Passed to each StudentListView row when it is bound.
         */
        val pageName = "createChat"
    }
}
