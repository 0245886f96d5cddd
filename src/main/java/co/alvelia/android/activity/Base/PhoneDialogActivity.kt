/*
 * Links a phone number to the signed-in Firebase user in two steps. First the user picks or types
 * a calling code and a number, and Firebase sends a verification code. Then the typed code, or an
 * automatic verification, becomes a credential that is linked to the current account. Country
 * entries loaded from Firestore fill `data` and `callingCodes`, which the flag picker and the
 * calling-code focus check both read. `mVerificationId` is set only by `onCodeSent`, and it
 * switches the submit button from requesting a code to confirming one; after a successful link the
 * number is written to the user's document and the activity finishes.
 */
package co.alvelia.android.activity.Base

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.util.ImageUtils
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

class PhoneDialogActivity : BaseActivity(), View.OnClickListener {

    private lateinit var ivCountry: AppCompatImageView
    private lateinit var etPhone: AppCompatEditText
    private lateinit var etCallingCode: AppCompatEditText
    private lateinit var etVerification: AppCompatEditText
    private lateinit var btnSubmit: AppCompatButton
    private lateinit var btnCancel: AppCompatButton

    private val defaultCallingCode = "+66"
    private val defaultImageUrl = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/images%2Fapp%2Fflags%2Fth.png?alt=media&token=YOUR_STORAGE_TOKEN"

    /**
     * One map per country from the countries document, read for its "callingCode", "name" and
     * "flag" keys when matching a typed code or choosing a flag.
     */
    private var data = mutableListOf<Map<String, String>>()
    /**
     * Picker labels in the form "Name (+code)"; countries whose code is empty stay in `data` but
     * get no label here.
     */
    private var callingCodes = mutableListOf<String>()
    /**
     * Empty until a code is sent; this emptiness decides which branch the submit button takes.
     */
    private var mVerificationId = ""
    /**
     * Built on submit and written to Firestore after a successful link, including when
     * verification completes automatically.
     */
    var phoneNumber = ""

    private val mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        override fun onVerificationCompleted(credential: PhoneAuthCredential) {

            // Passes false because the loading shown on submit is still up; the link's completion
            // listener hides it.
            signInWithPhoneAuthCredential(credential, false)
        }

        override fun onVerificationFailed(e: FirebaseException) {

            // Hides the loading shown when the number was submitted.
            hideLoading()

            when (e) {
                is FirebaseAuthInvalidCredentialsException -> Contextor.showOKDialog(this@PhoneDialogActivity, getString(R.string.alertInvalidPhoneNumber))
                is FirebaseTooManyRequestsException -> Contextor.showOKDialog(this@PhoneDialogActivity, "Quota exceeded.")
                else -> Contextor.showOKDialog(this@PhoneDialogActivity, e.localizedMessage)
            }
        }

        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {

            hideLoading()

            mVerificationId = verificationId

            // Swaps the number inputs for the code input, so the screen matches the now non-empty
            // `mVerificationId`.
            ivCountry.visibility = View.GONE
            etPhone.visibility = View.GONE
            etCallingCode.visibility = View.GONE
            etVerification.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_dialog)

        // The flow can then end only through cancel or a successful link.
        setFinishOnTouchOutside(false)

        initInstances()
    }

    private fun initInstances() {
        ivCountry = findViewById(R.id.ivCountry)
        etPhone = findViewById(R.id.etPhone)
        etCallingCode = findViewById(R.id.etCallingCode)
        etVerification = findViewById(R.id.etVerification)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnCancel = findViewById(R.id.btnCancel)

        ivCountry.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnCancel.setOnClickListener(this)

        etCallingCode.addTextChangedListener(onTextChanged)
        etCallingCode.setOnFocusChangeListener(onFocusChanged)

        // The starting flag comes from the "defaultFlagUrl" preference in "app", or from
        // `defaultImageUrl` when that preference is absent.
        ImageUtils.getInstance().setImageWithCache(ivCountry, getSharedPreferences("app", MODE_PRIVATE).getString("defaultFlagUrl", defaultImageUrl))

        loadCountries()
    }

    private fun loadCountries() {

        showLoading()

        // The read is asynchronous, so the picker and the focus check see empty lists until it
        // succeeds.
        firestore.document("configs/countries").get()
                .addOnSuccessListener {

                    hideLoading()

                    // A missing document leaves both lists empty: the picker offers nothing, and
                    // every typed code resets to the default.
                    if (!it.exists()) return@addOnSuccessListener

                    // Each top-level field of the document is treated as one country map, and each
                    // entry must carry "callingCode".
                    it.data!!.forEach {
                        val entry = it.value as Map<String, String>
                        data.add(entry)

                        val callingCode = entry["callingCode"]!!
                        if (callingCode.isNotEmpty()) {
                            callingCodes.add(entry["name"] + " (${callingCode})")
                        }
                    }

                    // Labels begin with the country name, so this orders the picker by name.
                    callingCodes.sort()
                }
                .addOnFailureListener {
                    hideLoading()
                    Contextor.showOKDialog(this, it.localizedMessage)
                }
    }

    // Keeps a leading "+" in front of the first typed digit
    private val onTextChanged = object : TextWatcher {

        override fun afterTextChanged(s: Editable) {

            val trimmedStr = s.toString().trim()

            // Typing "6" into an empty field gives "+6" with the cursor at 2, after the digit,
            // while a lone "+" is cleared; setText re-enters this watcher with "+6", whose length
            // of 2 stops further changes.
            if (trimmedStr.length == 1) {
                if (trimmedStr == "+") {
                    etCallingCode.setText("")
                } else {
                    etCallingCode.setText("+${trimmedStr}")
                    etCallingCode.setSelection(2)
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    private fun setCallingCode(callingCode: String) {
        // No entry has the code before the countries have loaded or when their document is
        // missing; the flag then stays as it is.
        val country = data.firstOrNull { it["callingCode"] == callingCode }
        // The flag changes only when a loaded country matches; the code text is set either way.
        if (country != null) ImageUtils.getInstance().setImageWithCache(ivCountry, country["flag"])
        etCallingCode.setText(callingCode)
    }

    private val onFocusChanged = View.OnFocusChangeListener { _, hasFocus ->

        if (!hasFocus) {
            val callingCode = etCallingCode.text.toString()

            if (callingCode.isNotEmpty() && data.any { it["callingCode"] == callingCode }) {
                setCallingCode(callingCode)
            } else {
                setCallingCode(defaultCallingCode)
                Contextor.showOKDialog(this@PhoneDialogActivity, "Calling code is not correct.")
            }
        }
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.btnCancel -> {
                Contextor.showOKCancelDialog(this, "Are you sure you want to cancel?", { _, _ ->
                    finish()
                })
            }

            R.id.btnSubmit -> {

                // A code has already been sent, so this press confirms it.
                if (mVerificationId.isNotEmpty()) {

                    val verificationCode = etVerification.text.toString().trim()

                    if (verificationCode.isEmpty()) {
                        etVerification.error = "Verification code is required."
                        return
                    }

                    // Pairs the stored verification id with the code the user typed.
                    val credential = PhoneAuthProvider.getCredential(mVerificationId, verificationCode)

                    signInWithPhoneAuthCredential(credential, true)

                } else {

                    val callingCode = etCallingCode.text.toString().trim()
                    val phone = etPhone.text.toString().trim()

                    if (callingCode.isEmpty()) {
                        Contextor.showOKDialog(this, "Country calling code is required.")
                    } else if (phone.isEmpty()) {
                        Contextor.showOKDialog(this, "Phone number is required.")
                    } else if (phone.length < 4) {
                        Contextor.showOKDialog(this, "Invalid phone number.")
                    } else {

                        // A leading zero is dropped, so "+1" with "0555" becomes "+1555", while
                        // "555" gives the same result unchanged.
                        phoneNumber = if (phone.startsWith("0")) {
                            callingCode + phone.drop(1)
                        } else {
                            callingCode + phone
                        }

                        showLoading();

                        // Uses a 60-second timeout, and the callbacks are tied to this activity.
                        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                                phoneNumber,
                                60,
                                TimeUnit.SECONDS,
                                this,
                                mCallbacks
                        )
                    }
                }
            }

            R.id.ivCountry -> {

                Contextor.showListDialog(this, "Calling Code", callingCodes.toTypedArray<CharSequence>()) { _, which ->
                    // Entries look like "Name (+code)"; take the code between the parentheses
                    val callingCode = callingCodes[which].split(" ").last().drop(1).dropLast(1)
                    setCallingCode(callingCode)
                }
            }
        }
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential, showLoading: Boolean) {

        if (showLoading) {
            showLoading()
        }

        // A signed-in user is required; without one, `!!` throws before any request is made.
        val user = FirebaseAuth.getInstance().currentUser!!

        // Linking adds the phone credential to the existing account instead of signing in as
        // another user.
        user.linkWithCredential(credential)
                .addOnCompleteListener { task ->

                    hideLoading()

                    if (task.isSuccessful) {

                        // The success dialog opens without waiting for this write to finish.
                        firestore.document("users/${MainActivity.uid}")
                                .update("phone", phoneNumber)

                        Contextor.showOKDialog(this@PhoneDialogActivity, "Success") { _, _ ->
                            finish()
                        }

                    } else {

                        // The error dialog leaves `mVerificationId` set, so the user stays on the
                        // code step and can submit again.
                        val e = task.exception!!

                        Contextor.showOKDialog(this@PhoneDialogActivity, e.localizedMessage)
                    }
                }
    }
}
