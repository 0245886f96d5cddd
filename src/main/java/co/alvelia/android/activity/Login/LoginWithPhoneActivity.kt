/*
 * Runs a two-step phone sign-in screen in which one submit button does both steps. The first click
 * checks the phone number, looks it up in the Firestore "users" collection, and only for a known
 * number asks Firebase to send a verification code. Once onCodeSent stores the verification id,
 * the next click verifies the typed code instead. A typed code and an automatic verification both
 * end in signInWithPhoneAuthCredential, which chooses how the screen closes based on the signed-in
 * user's email.
 */
package co.alvelia.android.activity.Login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import androidx.appcompat.widget.AppCompatButton

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.manager.Contextor

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

class LoginWithPhoneActivity : BaseActivity(), View.OnClickListener {



    private lateinit var btnSubmit: AppCompatButton
    private lateinit var etPhone: EditText
    internal lateinit var etCode: EditText


    private lateinit var mAuth : FirebaseAuth

    /**
     * Stays null until onCodeSent sets it, and loginWithPhone uses null versus non-null to decide
     * whether a click sends a code or checks one.
     */
    private var mVerificationId: String? = null

    /**
     * Holds the number after normalising, so the Firestore query and verifyPhoneNumber see the
     * same value.
     */
    private var phoneNumber: String? = null





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_phone)
        initInstances(savedInstanceState)
    }

    /**
     * Initial instance of data and view components
     *
     * @param savedInstanceState Bundle?
     */
    private fun initInstances(savedInstanceState: Bundle?) {
        mAuth = FirebaseAuth.getInstance()
        etPhone = findViewById(R.id.etPhoneLoginWithPhoneA)
        etCode = findViewById(R.id.etCode)

        btnSubmit = findViewById(R.id.btnSubmitActivityLoginWithPhone)
        btnSubmit.setOnClickListener(this)
    }




    private fun loginWithPhone() {
        if (mVerificationId == null) {
            phoneNumber = etPhone.text.toString().trim()
            // TextUtils.isEmpty is checked first, so the `!!` on length only runs on a non-empty
            // string; anything under 10 characters is rejected.
            if (TextUtils.isEmpty(phoneNumber) || phoneNumber!!.length < 10) {
                etPhone.error = getString(R.string.alertInvalidPhoneNumber)
                return
            }
            // Local 10-digit number: replace the leading 0 with the +66 country code
            if (phoneNumber!!.length == 10) {
                // Example: "0812345678" has length 10, so substring(1) gives "812345678" and the
                // result is "+66812345678"; inputs of 11 or more characters pass through
                // unchanged.
                phoneNumber = "+66" + phoneNumber!!.substring(1)
            }


            showLoading()

            // Only a number already stored in a users document gets a code sent, and limit(1) is
            // enough because only existence is checked.
            firestore.collection("users")
                .whereEqualTo("phone", phoneNumber)
                .limit(1)
                .get()
                .addOnSuccessListener { documentSnapshots ->
                    if (documentSnapshots.isEmpty) {
                        hideLoading()
                        Contextor.showOKDialog(
                            this,
                            "User not found!\nPlease sign up first"
                        )
                    }
                    else {
                        // Loading is not hidden on this path; each mCallbacks method hides it. The
                        // code times out after 60 seconds, and passing this activity ties the
                        // callbacks to it.
                        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                            phoneNumber!!,
                            60,
                            TimeUnit.SECONDS,
                            this,
                            mCallbacks
                        )
                    }
                }
                .addOnFailureListener {
                    hideLoading()
                    Contextor.showOKDialog(this, it.localizedMessage)
                }




        } else {
            val code = etCode.text.toString().trim()
            if (TextUtils.isEmpty(code)) {
                etCode.error = "Cannot be empty."
                return
            }
            // Reaching this branch means onCodeSent already ran, so the `!!` on mVerificationId
            // holds.
            verifyPhoneNumberWithCode(mVerificationId!!, code)
        }
    }

    private fun verifyPhoneNumberWithCode(verificationId: String, code: String) {
        // Pairs the id from onCodeSent with the typed code; the sign-in call checks whether they
        // match.
        val credential = PhoneAuthProvider.getCredential(verificationId, code)
        signInWithPhoneAuthCredential(credential)
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        showLoading()
        // The listener is registered with the activity, so its callback is scoped to this
        // activity's lifecycle.
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(this,
                OnCompleteListener<AuthResult> { task ->

                    hideLoading()

                    if (!task.isSuccessful) {
                        // A wrong or expired code arrives as an invalid-credentials exception;
                        // every other failure gets the generic message on the code field.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            etCode.error = getString(R.string.alertInvalidCode)
                        }
                        else {
                            etCode.error = "Something is wrong..."
                        }
                    }
                    else {
                        val firebaseUser = task.result!!.user
                        val userEmail = firebaseUser!!.email



                        // There are three outcomes: a verified email returns RESULT_OK, an
                        // unverified email sends a verification mail and waits, and no email moves
                        // on to the email screen.
                        if (userEmail != null && !TextUtils.isEmpty(userEmail)) {

                            if (firebaseUser.isEmailVerified) {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            else {
                                // The send result is not awaited, and closing the dialog finishes
                                // the activity without setting a result.
                                firebaseUser.sendEmailVerification()
                                Contextor.showOKDialog(
                                    this,
                                    "Please verify your email: $userEmail"
                                ) { _, _ -> finish() }
                            }

                        }
                        else {
                            val intent = Intent(this, LoginWithEmailActivity::class.java)
                            // The "emailLink" extra is read by LoginWithEmailActivity, which
                            // continues the login from here.
                            intent.putExtra("emailLink", true)
                            // LoginActivity waits for this login's result: the email screen answers it
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                            startActivity(intent)
                            finish()
                        }
                    }
                })
    }


    /**
     * Firebase calls exactly one of these methods after verifyPhoneNumber, whether the code was
     * sent, completed automatically, or failed.
     */
    private var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {

            hideLoading()

            // When verification finishes without a typed code, sign-in happens directly;
            // signInWithPhoneAuthCredential shows loading again itself.
            signInWithPhoneAuthCredential(credential)
        }

        override fun onVerificationFailed(e: FirebaseException) {

            hideLoading()

            if (e is FirebaseAuthInvalidCredentialsException) {
                // An invalid-credentials exception here means Firebase rejected the phone number
                // format, so the error is shown on the phone field.
                etPhone.error = getString(R.string.alertInvalidPhoneNumber)
            }
            else {
                val errorMessage: String?
                if (e is FirebaseTooManyRequestsException) {
                    // Too many requests gets a fixed message; any other failure shows Firebase's
                    // own localized text.
                    errorMessage = "Quota exceeded."+"\n"+"Please try again in 1 hour later."
                } else {
                    errorMessage = e.localizedMessage
                }
                Contextor.showOKDialog(this@LoginWithPhoneActivity ,errorMessage)
            }


        }

        override fun onCodeSent(
            verificationId: String,
            token: PhoneAuthProvider.ForceResendingToken
        ) {

            hideLoading()

            // Storing the id makes the next button click take the code branch of loginWithPhone.
            mVerificationId = verificationId


            etPhone.visibility = View.GONE
            // The phone field is hidden and the code field shown, so the user can only enter the
            // code from now on.
            etCode.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        // Only the submit button is routed here; clicks from any other view are ignored.
        when (v.id) {
            R.id.btnSubmitActivityLoginWithPhone -> {
                loginWithPhone()
            }
        }
    }
}
