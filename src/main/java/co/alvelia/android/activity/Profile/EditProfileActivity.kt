/*
 * Lets the signed-in user view and edit their profile. On start it shows a loading overlay, reads
 * the Firestore document users/<MainActivity.uid> and fills the form from it. Tapping the photo
 * runs a permission check, then a gallery pick, a crop and a Firebase Storage upload, and the
 * upload's download URL becomes imageUrl. Save validates the fields and sends a user map, holding
 * that imageUrl and the phone number captured during loading, to the "server" callable with the
 * queue "updateProfile". The activity finishes when that call succeeds, and onDestroy cancels the
 * last upload task.
 */
package co.alvelia.android.activity.Profile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.model.User
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.view.BirthdayDatePicker

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.yalantis.ucrop.UCrop

import java.io.File

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Acts as its own click listener for the photo, both gender buttons and the save button, and
 * receives the chosen birthday string from BirthdayDatePicker through onDateSet.
 */
class EditProfileActivity : BaseActivity(), View.OnClickListener, BirthdayDatePicker.DatePickerListener {

    private lateinit var profileImage: ImageView
    private lateinit var male: AppCompatRadioButton
    private lateinit var female: AppCompatRadioButton
    private lateinit var etName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etBirthday: EditText
    private lateinit var etDescription: EditText
    private lateinit var loading: FrameLayout
    private lateinit var save: TextView
    /**
     * userId is copied from MainActivity.uid in initInstances, while phoneNumber is copied from
     * MainActivity.phone only once the profile document is found. Until then it stays null and
     * would be sent as null.
     */
    private var userId: String? = null
    private var phoneNumber: String? = null
    private lateinit var imageOverlay: FrameLayout

    /**
     * Starts as the stored profile URL and is replaced by the download URL after a successful
     * upload. Save sends whatever value it holds at that moment, so saving before an upload
     * completes sends the previous URL.
     */
    private var imageUrl: String? = null
    /**
     * Kept in a field so onDestroy can reach the most recent upload.
     */
    private var uploadTask: UploadTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setActionBar(getString(R.string.editProfile)).setDisplayHomeAsUpEnabled(true)
        initInstances()
    }

    private fun initInstances() {
        userId = MainActivity.uid
        imageOverlay = findViewById(R.id.imageOverlay)
        profileImage = findViewById(R.id.profileImage)
        male = findViewById(R.id.male)
        female = findViewById(R.id.female)
        etName = findViewById(R.id.etName)
        etEmail = findViewById(R.id.etEmail)
        etBirthday = findViewById(R.id.etBirthday)
        etDescription = findViewById(R.id.etDescription)
        loading = findViewById(R.id.loading)
        save = findViewById(R.id.save)

        // The overlay is hidden only inside the Firestore success listener below.
        loading.visibility = View.VISIBLE
        profileImage.setOnClickListener(this)
        male.setOnClickListener(this)
        female.setOnClickListener(this)
        save.setOnClickListener(this)

        firestore.document("users/${userId!!}")
                .get()
                .addOnSuccessListener { snapshot ->
                    loading.visibility = View.GONE
                    if (snapshot.exists()) {
                        val user = snapshot.toObject(User::class.java)!!
                        phoneNumber = MainActivity.phone
                        imageUrl = user.imageUrl
                        ImageUtils.instance.setImageWithCache(profileImage, imageUrl)
                        etName.setText(user.name)
                        etDescription.setText(user.description)

                        if (user.email != null) {
                            etEmail.setText(user.email)
                        }

                        // DateTime's string constructor parses the stored value, which is then
                        // shown in the "MMM dd, yyyy" pattern that the save handler parses back.
                        // For example, a stored 1990-04-05 displays as Apr 05, 1990.
                        if (user.birthday != null && user.birthday!!.isNotEmpty()) {
                            val birthday = DateTime(user.birthday)
                            etBirthday.setText(birthday.toString("MMM dd, yyyy"))
                        }

                        // Any value other than "male" (case-insensitive), or none, selects female.
                        if (user.gender.equals("male", ignoreCase = true)) {
                            male.isChecked = true
                        } else {
                            female.isChecked = true
                        }
                    }
                }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.profileImage -> ImageUtils.checkPhotoPermission(this)
            // Both buttons are set explicitly so exactly one is checked after a tap. Save reads
            // only male.isChecked to choose the gender string.
            R.id.male -> {
                male.isChecked = true
                female.isChecked = false
            }
            R.id.female -> {
                male.isChecked = false
                female.isChecked = true
            }
            R.id.save -> {
                val name = etName.text.toString().trim()
                val email = etEmail.text.toString().trim()
                val birthdayString = etBirthday.text.toString().trim()
                val description = etDescription.text.toString().trim()

                // The checks run in this order, and the first one that fails shows a single dialog
                // and stops the save. A name that is still shorter than 8 characters after
                // trimming fails here: "Ann Lee" has 7 and is rejected.
                if (TextUtils.isEmpty(name)) {
                    Contextor.showOKDialog(this, getString(R.string.alertEmptyName))
                    return
                }

                if (TextUtils.isEmpty(email)) {
                    Contextor.showOKDialog(this, getString(R.string.alertEmptyEmail))
                    return
                }

                if (TextUtils.isEmpty(birthdayString)) {
                    Contextor.showOKDialog(this, getString(R.string.alertEmptyBirthday))
                    return
                }

                if (name.length < 8) {
                    Contextor.showOKDialog(this, getString(R.string.alertNameLessThanLimit))
                    return
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Contextor.showOKDialog(this, getString(R.string.alertEmailNotValid))
                    return
                }

                // The field must hold text in "MMM dd, yyyy", as written by the initial load or
                // the picker. It is re-emitted as "MM-dd-yyyy", so Apr 05, 1990 is sent as
                // 04-05-1990. parseDateTime throws IllegalArgumentException on text that does not
                // match the pattern.
                val birthday = DateTimeFormat.forPattern("MMM dd, yyyy").parseDateTime(birthdayString)

                val user = HashMap<String, Any?>()
                user["uid"] = userId!!
                user["imageUrl"] = imageUrl
                user["name"] = name
                user["description"] = description
                user["birthday"] = birthday.toString("MM-dd-yyyy")
                user["gender"] = if (male.isChecked) "male" else "female"
                user["email"] = email
                user["phone"] = phoneNumber

                // The "server" callable receives the user map under "user", and "queue" names the
                // operation to perform.
                val data = HashMap<String, Any?>()
                data["user"] = user
                data["queue"] = "updateProfile"

                showLoading()
                FirebaseFunctions.getInstance()
                        .getHttpsCallable("server")
                        .call(data)
                        .addOnCompleteListener { task ->
                            hideLoading()
                            // Failure is checked at two levels. A failed call shows the
                            // exception's message. A call that completes but whose Response
                            // reports success false shows that response's error message. The
                            // activity finishes only when both checks pass.
                            if (!task.isSuccessful) {
                                val e = task.exception!!
                                Contextor.showOKDialog(this, e.localizedMessage)
                                return@addOnCompleteListener
                            }

                            val response = Response(task.result!!.data!!)
                            if (!response.success) {
                                Contextor.showOKDialog(this, response.error!!.message)
                                return@addOnCompleteListener
                            }

                            this@EditProfileActivity.finish()
                        }
            }
        }
    }

    /**
     * The date chosen here comes back through onDateSet, which writes it into etBirthday
     * unchanged.
     */
    fun showDatePickerDialog(v: View) {
        BirthdayDatePicker().show(supportFragmentManager, "datePicker")
    }

    override fun onDateSet(date: String) {
        etBirthday.setText(date)
    }

    /**
     * The image arrives in two steps. A gallery result (REQUEST_SELECT_PICTURE) passes its Uri to
     * ImageUtils.startCrop with 400 and true. The crop result (REQUEST_CROP) then goes to
     * prepareImageData. Any result other than RESULT_OK, such as a cancelled pick, is ignored for
     * both codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                UCrop.REQUEST_CROP -> {
                    val croppedImage = UCrop.getOutput(data!!)
                    if (croppedImage != null) {
                        prepareImageData(croppedImage)
                    } else {
                        Contextor.showOKDialog(this, "Cannot retrieve cropped image")
                    }
                }
                // image picked from the gallery
                ImageUtils.REQUEST_SELECT_PICTURE -> {
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        ImageUtils.startCrop(this, selectedImage, 400, true)
                    } else {
                        Contextor.showOKDialog(this, "Cannot retrieve selected image")
                    }
                }
            }
        }
    }

    fun prepareImageData(selectedImage: Uri?) {
        imageOverlay.visibility = View.VISIBLE
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val imagePath = ImageUtils.instance.getImagePath(selectedImage!!)
        var uri = Uri.fromFile(File(imagePath))

        uploadTask = storageRef.child("images/users/" + userId + "/" + uri.lastPathSegment).putFile(uri)
        uploadTask!!.addOnSuccessListener { taskSnapshot ->
            taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener {
                imageOverlay.visibility = View.GONE
                imageUrl = it.toString()
                ImageUtils.instance.setImageWithCache(profileImage, imageUrl)
            }.addOnFailureListener {
                imageOverlay.visibility = View.GONE
                Contextor.showOKDialog(this, "Image uploading failed\nplease check your internet")
            }
        }.addOnFailureListener {
            imageOverlay.visibility = View.GONE
            Contextor.showOKDialog(this, "Image uploading failed\nplease check your internet")
            // Handle unsuccessful uploads
        }
    }

    /**
     * An empty grant array is treated as a denial before the result is forwarded to ImageUtils.
     * Other request codes go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // photo permission request
            ImageUtils.REQUEST_CODE_ASK_PERMISSIONS -> ImageUtils.requestPermissionsResult(this, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Cancels the most recent upload if one was started, so a transfer does not keep running after
     * the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (uploadTask != null) {
            uploadTask!!.cancel()
        }
    }
}
