/*
 * Asks Firebase Authentication to send a password-reset email to the address the user types. The
 * submit button runs resetPassword, which rejects a blank field inline and shows the loading
 * indicator while the request runs. It reports the outcome in a dialog; on success, dismissing
 * that dialog closes the screen.
 */
package co.alvelia.android.activity.Login

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import androidx.appcompat.widget.AppCompatButton

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.manager.Contextor

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth

class ForgotPasswordActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mAuth: FirebaseAuth
    private var etEmail: EditText? = null
    private var btnSubmit: AppCompatButton? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        initInstances(savedInstanceState)
    }

    private fun initInstances(savedInstanceState: Bundle?) {

        mAuth = FirebaseAuth.getInstance()

        etEmail = findViewById(R.id.etEmail)
        btnSubmit = findViewById<AppCompatButton>(R.id.btnSubmit)
        btnSubmit!!.setOnClickListener(this)

    }

    /**
     * The input is trimmed first, so text made only of spaces counts as empty: the field shows an
     * error and no request is sent.
     */
    private fun resetPassword() {
        val email = etEmail!!.text.toString().trim()
        if (TextUtils.isEmpty(email)) {
            etEmail!!.error = getString(R.string.alertEmptyEmail)
            return
        }
        showLoading()
        mAuth!!.sendPasswordResetEmail(email)
            .addOnCompleteListener(
                OnCompleteListener { task ->
                    hideLoading()
                    // On failure the screen stays open so the address can be corrected, and the
                    // dialog shows the exception's localized message.
                    if (!task.isSuccessful) {
                        Contextor.showOKDialog(this ,task.exception!!.localizedMessage)
                    } else {
                        // finish() runs only from the dialog's button, so the user sees the
                        // confirmation before the screen closes.
                        Contextor.showOKDialog(this ,"Email has already sent." ,{ dialog, which ->
                            finish()
                        })
                    }
                }
            )
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSubmit -> resetPassword()
        }
    }
}
