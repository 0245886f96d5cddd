/*
 * Lets a signed-in Firebase user change their email, password or phone number on one screen, with
 * the mode fixed by the Type passed to newInstance. onCreateView reads that type, and
 * initInstances shows only the matching input rows. The submit button then routes to one of three
 * process methods. Email and password changes re-authenticate with the current password before
 * updating. Phone changes run in two steps: an SMS request, then code entry. All three end in
 * onCompletion, which hides the spinner, reports errors or writes the new value to the user's
 * Firestore document, then closes the activity.
 */
package co.alvelia.android.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import co.alvelia.android.R
import co.alvelia.android.activity.Login.LoginActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

class UpdateUserInfoFragment : BaseFragment(), View.OnClickListener {

    /**
     * Each value picks which input rows initInstances shows and which process method onClick runs
     * on submit.
     */
    enum class Type {
        UPDATE_EMAIL, UPDATE_PHONE, UPDATE_PASSWORD
    }

    /**
     * Set in onCreateView from the fragment arguments and read by initInstances, onClick and
     * onCompletion, so it must be assigned before any of them run.
     */
    private lateinit var updateType: Type

    /**
     * Stays null until onCodeSent stores the id, which moves processChangePhone from requesting an
     * SMS to checking the typed code; nothing resets it afterwards.
     */
    private var verificationId: String? = null

    private lateinit var rootView: View
    private lateinit var user: FirebaseUser

    /**
     * Holds the normalised number from the first phone step, so onCompletion can write the same
     * value to Firestore after linking or updating.
     */
    private var phoneNumber: String? = null

    companion object {

        const val PAGE_NAME = "accountSetting"

        fun newInstance(type: Type): UpdateUserInfoFragment {
            val fragment = UpdateUserInfoFragment()
            // Kept in the arguments, so a fragment the FragmentManager re-creates knows its type.
            fragment.arguments = Bundle().apply { putString("type", type.name) }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_update_user_info, container, false)
        rootView = view
        // This needs the "type" argument set by newInstance; a missing argument fails on the !!,
        // and a name that is not a Type constant makes valueOf throw.
        updateType = Type.valueOf(arguments!!.getString("type")!!)

        // Runs after rootView and updateType are assigned, because initInstances reads both.
        initInstances()

        return rootView
    }

    override fun onClick(v: View?) {
        // Only the submit button is registered with this listener, and any other id falls through
        // without action.
        when (v?.id) {
            R.id.btnSubmit -> {
                when (updateType) {
                    Type.UPDATE_EMAIL -> processChangeEmail()
                    Type.UPDATE_PASSWORD -> processChangePassword()
                    Type.UPDATE_PHONE -> processChangePhone()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun initInstances() {
        // The screen requires a signed-in user; with no current user the !! throws before any view
        // is set up.
        user = FirebaseAuth.getInstance().currentUser!!

        // Every optional row is hidden first, and the when below re-shows only the rows the
        // current type needs.
        rootView.findViewById<LinearLayout>(R.id.layoutNewEmail).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.layoutCurrentPassword).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.layoutNewPassword).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.layoutNewPhone).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.layoutSms).visibility = View.GONE

        when (updateType) {
            Type.UPDATE_EMAIL -> {
                rootView.findViewById<TextView>(R.id.tvTitle).text = "Change email"
                rootView.findViewById<LinearLayout>(R.id.layoutNewEmail).visibility = View.VISIBLE
                rootView.findViewById<LinearLayout>(R.id.layoutCurrentPassword).visibility = View.VISIBLE
            }
            Type.UPDATE_PASSWORD -> {
                rootView.findViewById<TextView>(R.id.tvTitle).text = "Change password"
                rootView.findViewById<LinearLayout>(R.id.layoutCurrentPassword).visibility = View.VISIBLE
                rootView.findViewById<LinearLayout>(R.id.layoutNewPassword).visibility = View.VISIBLE
            }
            Type.UPDATE_PHONE -> {
                rootView.findViewById<TextView>(R.id.tvTitle).text = "Change phone number"
                rootView.findViewById<LinearLayout>(R.id.layoutNewPhone).visibility = View.VISIBLE
                rootView.findViewById<LinearLayout>(R.id.layoutSms).visibility = View.VISIBLE
                // The SMS field stays disabled until onCodeSent enables it, so a code cannot be
                // typed before one has been requested.
                rootView.findViewById<EditText>(R.id.etSms).isEnabled = false
            }
        }

        rootView.findViewById<AppCompatButton>(R.id.btnSubmit).setOnClickListener(this)
    }

    private fun isEmailValid(email: String?): Boolean {
        // TextUtils.isEmpty treats null as empty, so the matcher only runs on a non-null,
        // non-empty string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email!!).matches()
    }

    private fun processChangeEmail() {
        val oldEmail = user.email

        // With no email on the account, no EmailAuthProvider credential can be built for
        // re-authentication, so the user only gets a dialog.
        if (oldEmail != null) {

            val email = rootView.findViewById<EditText>(R.id.etNewEmail).text.toString().trim()
            val password = rootView.findViewById<EditText>(R.id.etPassword).text.toString().trim()

            if (!isEmailValid(email)) {

                Contextor.showOKDialog(
                    activity!!,
                    getString(R.string.alertEmailNotValid)
                )

            } else if (password.length < 8) {
                Contextor.showOKDialog(
                    activity!!,
                    getString(R.string.alertPasswordLessThanLimit)
                )
            } else {
                // Nothing is sent until the user confirms; the network work runs only inside the
                // positive-button callback.
                Contextor.showOKCancelDialogWithTitle(
                    activity!!,
                    "Confirm to change email to \"" + email + "\"?",
                    "After successful operation you need to verify your email and sign in again",
                    { _, _ ->
                        showLoading()

                        val credential = EmailAuthProvider
                            .getCredential(oldEmail, password)

                        // Re-authentication comes first and updateEmail runs only in its success
                        // branch; on failure the spinner is hidden here, because onCompletion is
                        // never reached.
                        user.reauthenticate(credential)
                            .addOnCompleteListener {task ->
                                if (task.exception != null) {
                                    hideLoading()
                                    Contextor.showOKDialog(
                                        context!!,
                                        task.exception!!.localizedMessage
                                    )
                                } else {
                                    user.updateEmail(email)
                                        .addOnCompleteListener {
                                            // The new email is passed along so onCompletion can
                                            // store it in Firestore.
                                            onCompletion(it.exception, email)
                                        }
                                }
                            }
                    }
                )
            }

        } else {
            Contextor.showOKDialog(
                activity!!,
                "You can't change email, please contact Admin"
            )
        }
    }

    private fun processChangePassword() {
        val oldEmail = user.email

        if (oldEmail != null) {

            val oldPassword = rootView.findViewById<EditText>(R.id.etPassword).text
                .toString().trim()
            val newPassword = rootView.findViewById<EditText>(R.id.etNewPassword).text
                .toString().trim()

            // Both passwords are checked locally before any network call; for example, a
            // 7-character current password is rejected here.
            if (oldPassword.length < 8 || newPassword.length < 8) {
                Contextor.showOKDialog(
                    activity!!,
                    getString(R.string.alertPasswordLessThanLimit)
                )
            } else {
                // Every path after this ends by hiding the spinner: either the re-authentication
                // failure branch or onCompletion.
                showLoading()

                val credential = EmailAuthProvider.getCredential(oldEmail, oldPassword)

                user.reauthenticate(credential)
                    .addOnCompleteListener {task ->
                        if (task.exception != null) {
                            hideLoading()
                            Contextor.showOKDialog(
                                context!!,
                                task.exception!!.localizedMessage
                            )
                        } else {
                            user.updatePassword(newPassword)
                                .addOnCompleteListener {
                                    onCompletion(it.exception)
                                }
                        }
                    }
            }

        } else {
            Contextor.showOKDialog(
                activity!!,
                "You can't change password, please contact Admin"
            )
        }
    }

    private fun processChangePhone() {
        // The first submit requests an SMS, and later submits verify the code once onCodeSent has
        // stored verificationId.
        if (verificationId == null) {

            phoneNumber = rootView.findViewById<EditText>(R.id.etNewPhone).text.toString().trim()

            // Input shorter than 10 characters only gets an error on the field, and no request is
            // made.
            if (phoneNumber.isNullOrEmpty() || phoneNumber!!.length < 10) {
                rootView.findViewById<EditText>(R.id.etNewPhone)
                    .error = getString(R.string.alertInvalidPhoneNumber)
            } else {
                // A number of exactly 10 characters loses its first digit and gains the "+66"
                // prefix, so "0812345678" becomes "+66812345678"; longer input is sent unchanged.
                if (phoneNumber!!.length == 10) {
                    phoneNumber = "+66${phoneNumber!!.substring(1)}"
                }

                showLoading()

                // asking OTP
                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    phoneNumber!!, 60, TimeUnit.SECONDS,
                    activity!!, callBack
                )
            }
        } else {

            val code = rootView.findViewById<EditText>(R.id.etSms).text.toString().trim()

            if (code.isEmpty()) {
                rootView.findViewById<EditText>(R.id.etSms)
                    .error = "Cannot be empty."
            } else {
                // The credential pairs the stored verificationId with the code the user typed.
                val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
                signInWithPhoneAuthCredential(credential, true)
            }
        }
    }

    /**
     * An account with no phone number gets the credential linked, and one that already has a
     * number gets it replaced. showLoading is false on the automatic path because the spinner from
     * the SMS request is still visible.
     */
    private fun signInWithPhoneAuthCredential(
        credential: PhoneAuthCredential,
        showLoading: Boolean
    ) {
        if (showLoading) showLoading()

        if (user.phoneNumber == null) {
            user.linkWithCredential(credential)
                .addOnCompleteListener {
                    onCompletion(it.exception)
                }
        } else {
            user.updatePhoneNumber(credential)
                .addOnCompleteListener {
                    onCompletion(it.exception)
                }
        }
    }

    private val callBack = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // Automatic verification skips code entry and goes straight to linking or updating.
            signInWithPhoneAuthCredential(credential, false)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            // This hides the spinner shown when the SMS was requested; the branches below only
            // choose the message text.
            hideLoading()

            when (e) {
                is FirebaseAuthInvalidCredentialsException -> {
                    Contextor.showOKDialog(activity!!, getString(R.string.alertInvalidPhoneNumber))
                }
                is FirebaseTooManyRequestsException -> {
                    Contextor.showOKDialog(activity!!, "Quota exceeded.")
                }
                else -> {
                    Contextor.showOKDialog(activity!!, e.localizedMessage)
                }
            }
        }

        override fun onCodeSent(
            vId: String,
            token: PhoneAuthProvider.ForceResendingToken
        ) {
            hideLoading()

            // Storing the id makes the next submit check the typed code instead of requesting
            // another SMS.
            verificationId = vId

            // The number field is locked so the stored phoneNumber stays the number that was
            // verified.
            rootView.findViewById<EditText>(R.id.etNewPhone).isEnabled = false
            rootView.findViewById<EditText>(R.id.etSms).isEnabled = true
        }
    }

    /**
     * This is the shared end of every update path. It hides the spinner, then either shows the
     * error message or records the change and shows a success dialog. newEmail is only passed by
     * the email flow.
     */
    fun onCompletion(error: Exception?, newEmail: String? = null) {
        hideLoading()

        if (error != null) {
            Contextor.showOKDialog(
                context!!,
                error.localizedMessage
            )
        } else {
            // success
            // update in database
            if (updateType == Type.UPDATE_EMAIL) {

                // send trigger verification email
                user.sendEmailVerification()

                // Only the "email" field of the signed-in user's document is updated. The write
                // and the verification email above are started without waiting for their results.
                firestore
                    .document("users/${MainActivity.uid}")
                    .update("email", newEmail)
            } else if (updateType == Type.UPDATE_PHONE) {

                // Writes the normalised number kept from processChangePhone, not the raw text in
                // the field.
                firestore
                    .document("users/${MainActivity.uid}")
                    .update("phone", phoneNumber)
            }

            // Closing the dialog finishes the host activity, and after an email change it also
            // signs the user out so they log in again with the new address.
            Contextor.showOKDialog(
                context!!,
                "Success!"
            ) { _, _ ->
                activity!!.finish()
                if (updateType == Type.UPDATE_EMAIL) {
                    logout()
                }
            }
        }
    }

    /**
     * Signs out, clears the activity task, then opens LoginActivity.
     */
    private fun logout() {
        FirebaseAuth.getInstance().signOut()

        // finishAffinity is skipped when the fragment is no longer attached to an activity.
        if (activity != null) {
            activity!!.finishAffinity()
        }

        startActivity(Intent(activity, LoginActivity::class.java))
    }
}
