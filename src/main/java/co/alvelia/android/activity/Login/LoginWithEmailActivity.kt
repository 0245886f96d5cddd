/*
 * Shows an email and password form that signs in with Firebase or links an email credential to the
 * already signed-in user, depending on the boolean "emailLink" intent extra. onCreate reads that
 * flag before initInstances binds the views, so the title and the submit path both follow it.
 * onClick checks the inputs and then sends them to signInWithEmail or linkWithEmail. Both paths
 * can end in alertVerifyEmail, which sends a verification mail and signs the user out when its
 * dialog is confirmed.
 */
package co.alvelia.android.activity.Login

import android.app.Activity
import android.text.TextUtils
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.manager.Contextor

import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

class LoginWithEmailActivity : BaseActivity(), View.OnClickListener {

    lateinit var mAuth: FirebaseAuth
    lateinit var tvTitle: TextView
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSubmit: AppCompatButton
    /**
     * When true, submitting links an email to the current user instead of signing in. It is
     * cleared after a successful link.
     */
    var emailLink:Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_email)
        // This must be read before initInstances, which uses it to pick the title.
        emailLink = intent.getBooleanExtra("emailLink",false)
        initInstances(savedInstanceState)
    }

    private fun initInstances(savedInstanceState: Bundle?) {
        mAuth = FirebaseAuth.getInstance()
        tvTitle = findViewById(R.id.tvTitle)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnSubmit = findViewById(R.id.btnSubmit)

        if (emailLink) {
            tvTitle.text = getString(R.string.link_your_email_for_security)
        }

        btnSubmit.setOnClickListener(this)
    }

    // Back navigation is blocked while the user is asked to link an email
    override fun onBackPressed() {
        if (emailLink) {
            return
        }
        // After a successful link emailLink is false, so back works normally again.
        super.onBackPressed()
    }

    private fun signInWithEmail(email:String,password:String) {
        this.showLoading()
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->
                    this.hideLoading()
                    // On failure the Firebase error message is shown and the screen stays open.
                    if (!task.isSuccessful) {
                        Contextor.showOKDialog(this, task.exception!!.localizedMessage)
                        return@addOnCompleteListener
                    }
                    val user = task.result!!.user
                    // A user with an unverified email is sent to alertVerifyEmail, so RESULT_OK is
                    // set only for verified accounts.
                    if (!user!!.isEmailVerified) {
                        alertVerifyEmail(email)
                        return@addOnCompleteListener
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }
    }

    private fun linkWithEmail(email:String,password:String) {
        Contextor.showOKDialog(this, "Confirm to link with email: $email\nEmail can't be changed!"){ _, _ ->
            val credential = EmailAuthProvider.getCredential(email,password)
            this.showLoading()
            // Link mode needs a user who is already signed in.
            val currentUser = mAuth.currentUser!!
            currentUser.linkWithCredential(credential)
                    .addOnCompleteListener{ task ->
                    this.hideLoading()
                    if (!task.isSuccessful) {
                        Contextor.showOKDialog(this, task.exception!!.localizedMessage)
                        return@addOnCompleteListener
                    }
                        // This switches the screen to normal sign-in, so the next submit calls
                        // signInWithEmail.
                        emailLink = false
                        tvTitle.text = getString(R.string.login_with_email)
                        val ref = firestore.document("users/${currentUser.uid}")
                        ref.update("email",email.toLowerCase())
                        alertVerifyEmail(email)
            }
        }
    }

    fun alertVerifyEmail(email:String) {
        val currentUser = mAuth.currentUser!!
        // The mail is sent without waiting for its result, and sign-out happens only when the
        // dialog button is pressed.
        currentUser.sendEmailVerification()
        Contextor.showOKDialog(this, "Please verify your email: $email") { _, _ ->
            mAuth.signOut()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSubmit -> {
                val email = etEmail.text.toString().trim()
                val password = etPassword.text.toString().trim()
                if (TextUtils.isEmpty(email)) {
                    etEmail.error = getString(R.string.alertEmptyEmail)
                    return
                }
                // The length is checked after trimming, so " abc1234 " counts as 7 characters and
                // is rejected.
                if (password.length < 8) {
                    etPassword.error = getString(R.string.alertPasswordLessThanLimit)
                    return
                }
                if (emailLink) {
                    linkWithEmail(email,password)
                } else {
                    signInWithEmail(email,password)
                }
            }
        }
    }

}
