/*
 * Collects sign-up details, checks them, creates a Firebase Auth account, uploads the cropped
 * profile photo to Firebase Storage and then registers the profile through a callable function.
 * The photo is chosen through ImageUtils: onClick starts the permission check,
 * onRequestPermissionsResult passes on the grant, and onActivityResult sends the picked image to
 * cropping and keeps the crop in imageForUpload. signUp chains the asynchronous steps: account
 * creation, upload, download URL, then saveUserInFirebase, which reads the imageUrl set by the
 * step before it. A failed upload or URL lookup deletes the new account. A successful registration
 * sends a verification email, signs the user out and closes the screen.
 */
package co.alvelia.android.activity.Login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.view.BirthdayDatePicker

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.yalantis.ucrop.UCrop

import java.io.File

import org.joda.time.format.DateTimeFormat

/**
 * Serves as the click listener for the photo, both gender buttons and submit. It also receives the
 * chosen birthday text from BirthdayDatePicker.
 */
class SignUpActivity : BaseActivity(), View.OnClickListener, BirthdayDatePicker.DatePickerListener {

    lateinit var auth: FirebaseAuth

    private lateinit var profileImage: ImageView
    private lateinit var male: AppCompatRadioButton
    private lateinit var female: AppCompatRadioButton
    private lateinit var etName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etBirthday: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSubmit: AppCompatButton

    /**
     * Set only by a successful crop result. signUp stops with a dialog while this is null.
     */
    var imageForUpload: Uri? = null
    /**
     * Kept so onDestroy can cancel an upload that is still running. It stays null until account
     * creation succeeds.
     */
    var uploadTask: UploadTask? = null
    /**
     * Written by the download-URL callback just before saveUserInFirebase, which asserts it is
     * non-null.
     */
    var imageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        val title = getString(R.string.signUp)
        setActionBar(title)
        initInstances()
    }

    private fun initInstances() {
        auth = FirebaseAuth.getInstance()

        profileImage = findViewById(R.id.profileImage)
        male = findViewById(R.id.male)
        female = findViewById(R.id.female)

        etName = findViewById(R.id.etName)
        etEmail = findViewById(R.id.etEmail)
        etBirthday = findViewById(R.id.etBirthday)
        etPassword = findViewById(R.id.etPassword)
        btnSubmit = findViewById(R.id.btnSubmit)

        // All four views share onClick, which dispatches on the view id.
        profileImage.setOnClickListener(this)
        male.setOnClickListener(this)
        female.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.profileImage -> ImageUtils.checkPhotoPermission(this)
            // Each tap sets both buttons, so at most one is checked. If neither was ever tapped,
            // saveUserInFirebase still sends "female", because it tests only male.
            R.id.male -> {
                male.isChecked = true
                female.isChecked = false
            }
            R.id.female -> {
                male.isChecked = false
                female.isChecked = true
            }
            R.id.btnSubmit -> {
                signUp()
            }
        }
    }

    /**
     * The checks run in a fixed order, and the first failure shows one dialog and returns. All
     * emptiness checks come before the length checks, so a 5-character name with an empty password
     * reports the password. Lengths count trimmed text, so "  abc  " counts as 3.
     */
    private fun signUp() {
        val name = etName.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val birthday = etBirthday.text.toString().trim()
        val password = etPassword.text.toString().trim()

        if (name.isEmpty()) {
            Contextor.showOKDialog(this, getString(R.string.alertEmptyName))
            return
        } else if (password.isEmpty()) {
            Contextor.showOKDialog(this, getString(R.string.alertEmptyPassword))
            return
        } else if (email.isEmpty()) {
            Contextor.showOKDialog(this, getString(R.string.alertEmptyEmail))
            return
        } else if (birthday.isEmpty()) {
            Contextor.showOKDialog(this, getString(R.string.alertEmptyBirthday))
            return
        } else if (imageForUpload == null) {
            Contextor.showOKDialog(this, getString(R.string.alertEmptyImage))
            return
        } else if (name.length < 8) {
            Contextor.showOKDialog(this, getString(R.string.alertNameLessThanLimit))
            return
        } else if (password.length < 8) {
            Contextor.showOKDialog(this, getString(R.string.alertPasswordLessThanLimit))
            return
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Contextor.showOKDialog(this, getString(R.string.alertEmailNotValid))
            return
        }

        // The loading indicator stays up until one of the final branches below calls hideLoading.
        showLoading()
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val firebaseUser= task.result!!.user!!
                val firebaseStorage = FirebaseStorage.getInstance()
                val reference = firebaseStorage.reference
                // The upload reads a file path resolved by ImageUtils, not the crop Uri itself.
                // The stored object sits under images/users/<uid>/ and is named by the file's last
                // path segment.
                val actualfile = Uri.fromFile(File(ImageUtils.getInstance().getImagePath(imageForUpload!!)))
                uploadTask = reference.child("images/users/" + firebaseUser.uid + "/" + actualfile.lastPathSegment)
                    .putFile(actualfile)
                uploadTask!!
                    .addOnSuccessListener { taskSnapshot ->
                        taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener { downloadUrl ->
                            imageUrl = downloadUrl.toString()
                            saveUserInFirebase(name, email, birthday)
                        }.addOnFailureListener {
                            // This branch runs after the file is already stored. Only the account
                            // is deleted here; nothing removes the uploaded file.
                            firebaseUser.delete()
                            hideLoading()
                            Contextor.showOKDialog(this, "Image uploading failed\nplease check your internet")
                        }
                    }
                    .addOnFailureListener {
                        // The account without its profile is deleted again, so a retry can create it.
                        firebaseUser.delete()
                        hideLoading()
                        Contextor.showOKDialog(this, "Image uploading failed\nplease check your internet")
                    }
            } else {
                hideLoading()
                // The account-creation error, such as an address already in use, is shown as
                // Firebase reports it.
                Contextor.showOKDialog(this, task.exception!!.localizedMessage)
            }
        }
    }

    fun saveUserInFirebase(name: String, email: String, birthday: String) {
        // parseDateTime throws if the text does not match the pattern. For example, "Mar 05, 1990"
        // is sent as "03-05-1990". The month name is read in the default locale.
        val formattedBirthday = DateTimeFormat.forPattern("MMM dd, yyyy").parseDateTime(birthday)

        val data = HashMap<String, String>()
        data["uid"] = auth.currentUser!!.uid
        data["imageUrl"] = imageUrl!!
        data["name"] = name
        data["birthday"] = formattedBirthday.toString("MM-dd-yyyy")
        data["gender"] = if (male.isChecked) "male" else "female"
        data["email"] = email
        data["phone"] = ""
        // The queue value picks the operation on the single "server" callable. The phone field
        // above is always sent empty.
        data["queue"] = "registerUser"

        // hideLoading runs first, so every outcome of the call clears the indicator.
        FirebaseFunctions.getInstance().getHttpsCallable("server").call(data).addOnCompleteListener { task ->
            hideLoading()
            if (task.isSuccessful) {
                // Response wraps the data the function returns. When success is false, it carries
                // the error shown in the else branch.
                val response = Response(task.result!!.data!!)
                if (response.success) {
                    auth.currentUser!!.sendEmailVerification()
                    // The sign-out and finish run only when the dialog's button is pressed, so the
                    // screen stays open until the user acknowledges the message.
                    Contextor.showOKDialog(this, "Please verify your email: $email") { _, _ ->
                        auth.signOut()
                        finish()
                    }
                } else {
                    Contextor.showOKDialog(this, response.error!!.message)
                }
            } else {
                Contextor.showOKDialog(this, task.exception!!.localizedMessage)
            }
        }
    }

    /**
     * Opens the date picker. The chosen date comes back through onDateSet, and the View argument
     * is not used.
     */
    fun showDatePickerDialog(v: View) {
        val datePickerDialog = BirthdayDatePicker()
        datePickerDialog.show(supportFragmentManager, "datePicker")
    }

    /**
     * The text is stored exactly as the picker supplies it. saveUserInFirebase later parses it
     * with the "MMM dd, yyyy" pattern.
     */
    override fun onDateSet(date: String) {
        etBirthday.setText(date)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, so any earlier photo stays selected.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Image picked from the gallery
                ImageUtils.REQUEST_SELECT_PICTURE -> {
                    val uri = data?.data
                    if (uri != null) {
                        // A gallery pick always goes through cropping. The cropped result comes
                        // back under UCrop.REQUEST_CROP.
                        ImageUtils.startCrop(this, uri, 400, true)
                    } else {
                        Contextor.showOKDialog(this, "Cannot retrieve selected image")
                    }
                }
                UCrop.REQUEST_CROP -> {
                    val resultUri: Uri? = UCrop.getOutput(data!!)
                    if (resultUri != null) {
                        imageForUpload = resultUri
                        // The preview is updated only when the crop Uri is stored, so the shown
                        // image matches what signUp will upload.
                        Glide.with(this).load(resultUri).into(profileImage)
                    } else {
                        Contextor.showOKDialog(this, "Cannot retrieve cropped image")
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Photo permission request started by ImageUtils.checkPhotoPermission
            ImageUtils.REQUEST_CODE_ASK_PERMISSIONS -> ImageUtils.requestPermissionsResult(this, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops an upload that is still in flight when the screen is destroyed. This does nothing
        // if signUp never reached the upload step.
        uploadTask?.cancel()
    }
}
