/*
 * Drives the landing, email and phone login, password reset and sign-up screens end to end under
 * Robolectric, using FirebaseAuth and Firestore through their getInstance calls. Each test seeds
 * accounts with newUser or direct Auth and Firestore writes, builds an activity, types into its
 * fields and clicks its buttons, then checks the latest alert, the next started activity and the
 * Auth and Firestore state. Child screens reached from the landing are run through result. Where a
 * result must be fed back by hand, they are built from the intent that forResult returns instead.
 * Mails and texts sent during a test are read back from FirebaseAuth.OUTBOX and SMS_OUTBOX.
 */
package co.alvelia.android.activity.Login

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import co.alvelia.android.R
import co.alvelia.android.TestSupport.call
import co.alvelia.android.TestSupport.idle
import co.alvelia.android.TestSupport.newUser
import co.alvelia.android.TestSupport.result
import co.alvelia.android.activity.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.FirebaseException
import com.google.firebase.firestore.FirebaseFirestore
import com.synnapps.carouselview.CarouselView
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginJobsTest {
    /**
     * Getters rather than stored values, so each use calls getInstance anew instead of keeping one
     * instance fetched when the test object was built.
     */
    private val auth get() = FirebaseAuth.getInstance()
    private val fs get() = FirebaseFirestore.getInstance()

    /**
     * Runs before every test; later checks such as OUTBOX.single() and SMS_OUTBOX.isEmpty() expect
     * nothing left over from an earlier test.
     */
    @Before
    fun setUp() = FirebaseAuth.reset()

    /**
     * The dialog helpers all act on the most recently shown dialog, cast to the AppCompat
     * AlertDialog, so a dialog of another type makes the cast throw.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idles the main looper after the click so whatever the button posts has run before the next
     * assertion.
     */
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Unlike type, click idles afterwards, so the work a submit triggers has finished when click
     * returns.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call sees
     * the next launch in order. It returns null when nothing more was started, which the tests use
     * to prove that no screen opened.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /**
     * Takes the for-result launch record, which holds the intent and request code, and also
     * discards the next entry of the plain started queue so a later started() call doesn't report
     * the same launch.
     */
    private fun forResult(a: Activity) = shadowOf(a).nextStartedActivityForResult.also { shadowOf(a).nextStartedActivity }

    /**
     * Both fields are typed before the single submit, and click idles, so the login attempt has
     * completed when this returns.
     */
    private fun emailLogin(a: Activity, email: String, password: String) {
        a.type(R.id.etEmail, email); a.type(R.id.etPassword, password); a.click(R.id.btnSubmit)
    }

    /** A phone credential with the code the Auth stand-in texted to [phone]. */
    private fun phoneCode(phone: String): PhoneAuthCredential {
        // The activity argument is null and both callbacks do nothing, so the verification only
        // records a text; the code is then taken from the newest SMS_OUTBOX entry and paired with
        // its verificationId.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null, object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            override fun onVerificationFailed(e: FirebaseException) {}
        })
        return FirebaseAuth.SMS_OUTBOX.last().let { PhoneAuthProvider.getCredential(it.verificationId, it.code) }
    }

    /**
     * Submits twice on the same button. The first submit sends the local number and must reveal
     * the code field. The second sends the code from the newest text whose recipient is phone: for
     * number 0812345678, the code is looked up under +66812345678.
     */
    private fun enterPhone(a: LoginWithPhoneActivity, number: String, phone: String) {
        a.type(R.id.etPhoneLoginWithPhoneA, number); a.click(R.id.btnSubmitActivityLoginWithPhone)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.etCode).visibility)
        a.type(R.id.etCode, FirebaseAuth.SMS_OUTBOX.last { it.to == phone }.code); a.click(R.id.btnSubmitActivityLoginWithPhone)
    }

    /** B12, B14: the landing shows the welcome carousel and its links; an email login leads to the main screen */
    @Test
    fun landingAndEmailLogin() {
        // Signed out straight away, because newUser leaves the new account signed in, as
        // phoneLogin relies on through auth.currentUser.
        newUser("ann@example.com", "Ann Smith", "password1"); auth.signOut()
        val login = login()
        // The carousel's first child is its ViewPager, and its adapter must hold four pages.
        assertEquals(4, (login.findViewById<CarouselView>(R.id.carouselView).getChildAt(0) as ViewPager).adapter!!.count)
        // Each link is clicked and its launch is popped at once through started, so every check
        // sees only the launch that its own click caused.
        login.click(R.id.tvSignUp); assertEquals(SignUpActivity::class.java.name, started(login))
        login.click(R.id.tvForgotPassword); assertEquals(ForgotPasswordActivity::class.java.name, started(login))
        login.click(R.id.btnEmail)
        // The block runs on the launched email screen. A wrong password must raise the service's
        // invalid-password alert. The same address with different case and a trailing space must
        // then still log in and finish the screen.
        result(login, LoginWithEmailActivity::class.java) { emailLogin(it, "ann@example.com", "wrongpass1"); assertTrue(message().contains("password is invalid")); ok()
            emailLogin(it, "Ann@Example.com ", "password1"); assertTrue(it.isFinishing) }
        // Once the email screen has finished, the landing opens MainActivity and finishes too.
        assertEquals(MainActivity::class.java.name, started(login))
        assertTrue(login.isFinishing)
    }

    /** B14: an unverified account gets the mail again and is signed out, without a result */
    @Test
    fun unverifiedEmailLogin() {
        // Created straight through Auth instead of newUser, and signed out, so the login attempt
        // meets an account whose address has not been verified.
        auth.createUserWithEmailAndPassword("bob@example.com", "password1"); auth.signOut()
        val login = login()
        login.click(R.id.btnEmail)
        result(login, LoginWithEmailActivity::class.java) { emailLogin(it, "bob@example.com", "password1")
            // The alert names the address, and dismissing it leaves the email screen open.
            assertEquals("Please verify your email: bob@example.com", message()); ok(); assertFalse(it.isFinishing) }
        assertNull(auth.currentUser)
        // Exactly one mail is in the outbox, and it is of kind verifyEmail.
        assertEquals("verifyEmail", FirebaseAuth.OUTBOX.single().kind)
        assertNull(started(login))
    }

    /** B13: a phone login with a 10-digit local number and the texted code */
    @Test
    fun phoneLogin() {
        // The phone credential is linked to the email account, and the profile's phone field is
        // set to the same international number, so the phone login below finds this uid.
        val uid = newUser("ann@example.com", "Ann Smith", "password1")
        auth.currentUser!!.linkWithCredential(phoneCode("+66812345678"))
        fs.document("users/$uid").update("phone", "+66812345678"); auth.signOut()
        val login = login()
        login.click(R.id.btnPhone)
        // The code is read from the text sent to +66812345678, so the screen must turn the typed
        // ten-digit local number into that international form before it sends the text.
        result(login, LoginWithPhoneActivity::class.java) { enterPhone(it, "0812345678", "+66812345678"); assertTrue(it.isFinishing) }
        assertEquals(uid, auth.currentUser!!.uid)
        assertEquals(MainActivity::class.java.name, started(login))
    }

    /** B13: numbers no profile carries get no code; short numbers are refused; a wrong code is shown on the code field */
    @Test
    fun phoneLoginRules() {
        val uid = newUser("ann@example.com", "Ann Smith", "password1")
        fs.document("users/$uid").update("phone", "+66812345678"); auth.signOut()
        val a = Robolectric.buildActivity(LoginWithPhoneActivity::class.java).setup().get()
        // Six digits: the phone field gets the invalid-number error and no code is requested.
        a.type(R.id.etPhoneLoginWithPhoneA, "081234"); a.click(R.id.btnSubmitActivityLoginWithPhone)
        assertEquals(a.getString(R.string.alertInvalidPhoneNumber), a.findViewById<EditText>(R.id.etPhoneLoginWithPhoneA).error)
        // A well-formed number that no profile carries gets the not-found alert, and the empty
        // SMS_OUTBOX shows that no text was sent.
        a.type(R.id.etPhoneLoginWithPhoneA, "0899999999"); a.click(R.id.btnSubmitActivityLoginWithPhone)
        assertEquals("User not found!\nPlease sign up first", message()); ok()
        assertTrue(FirebaseAuth.SMS_OUTBOX.isEmpty())
        a.type(R.id.etPhoneLoginWithPhoneA, "0812345678"); a.click(R.id.btnSubmitActivityLoginWithPhone)
        // Picks a code certain to differ from the one sent: 000000, or 111111 when 000000 happens
        // to be the texted code.
        a.type(R.id.etCode, "000000".takeIf { it != FirebaseAuth.SMS_OUTBOX.last().code } ?: "111111"); a.click(R.id.btnSubmitActivityLoginWithPhone)
        assertEquals(a.getString(R.string.alertInvalidCode), a.findViewById<EditText>(R.id.etCode).error)
        assertNull(auth.currentUser)
    }

    /** B15: a phone-only account must link an email (no way back), verify it, and log in with it; the result reaches the landing */
    @Test
    fun linkEmailToPhoneAccount() {
        // Signing in with the credential creates an account that has only a phone; its profile is
        // written by hand with no email field.
        val uid = auth.signInWithCredential(phoneCode("+66812345678")).result.user!!.uid
        fs.document("users/$uid").set(hashMapOf("uid" to uid, "name" to "Old Member", "phone" to "+66812345678", "ban" to false)); auth.signOut()
        val login = login()
        login.click(R.id.btnPhone)
        // Keeps the for-result launch so its intent can build the phone screen by hand, and so the
        // landing can later receive the email screen's result under that same request.
        val phone = forResult(login)
        val p = Robolectric.buildActivity(LoginWithPhoneActivity::class.java, phone.intent).setup().get()
        enterPhone(p, "0812345678", "+66812345678")
        // The phone screen finishes and starts the email screen with emailLink set and
        // FLAG_ACTIVITY_FORWARD_RESULT, so the email screen's result belongs to the landing's
        // original request and not to the phone screen.
        val next = shadowOf(p).nextStartedActivity
        assertTrue(p.isFinishing && next.getBooleanExtra("emailLink", false))
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        val e = Robolectric.buildActivity(LoginWithEmailActivity::class.java, next).setup().get()
        assertEquals(e.getString(R.string.link_your_email_for_security), e.findViewById<TextView>(R.id.tvTitle).text)
        // Back is refused on the link screen, which stays open.
        e.onBackPressed(); assertFalse(e.isFinishing)
        // The confirm alert shows the address as typed, with its capitals, while the profile
        // stores it lowercased once ok is pressed.
        emailLogin(e, "Old.Member@Example.com", "password1")
        assertEquals("Confirm to link with email: Old.Member@Example.com\nEmail can't be changed!", message()); ok()
        assertEquals("old.member@example.com", fs.document("users/$uid").get().result.getString("email"))
        // The second ok dismisses the alert that follows the link; after it nobody is signed in,
        // so opening the mailed link is needed before logging in.
        ok(); assertNull(auth.currentUser)
        assertTrue(FirebaseAuth.openEmailLink(FirebaseAuth.OUTBOX.single().link))
        emailLogin(e, "old.member@example.com", "password1")
        assertTrue(e.isFinishing)
        // Delivers the email screen's result code to the landing under the phone request's intent,
        // standing for the forwarded result, and idles so the landing can open MainActivity.
        shadowOf(login).receiveResult(phone.intent, shadowOf(e).resultCode, null); idle()
        assertEquals(MainActivity::class.java.name, started(login))
    }

    /** B12: a banned account is told so and signed out, and stays on the landing */
    @Test
    fun bannedAccount() {
        val uid = newUser("ann@example.com", "Ann Smith", "password1")
        // Only the profile's ban flag changes; the password stays valid, so the refusal comes from
        // the ban.
        fs.document("users/$uid").update("ban", true); auth.signOut()
        val login = login()
        login.click(R.id.btnEmail)
        result(login, LoginWithEmailActivity::class.java) { emailLogin(it, "ann@example.com", "password1") }
        // Read after result returns: the ban alert is the latest dialog, and after ok nobody is
        // signed in and the landing has started nothing.
        assertEquals("This account has been banned", message()); ok()
        assertNull(auth.currentUser)
        assertNull(started(login))
    }

    /** B16: the reset mail is sent */
    @Test
    fun forgotPassword() {
        newUser("ann@example.com", "Ann Smith", "password1"); auth.signOut()
        val a = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        // An unknown address gets the service's no-user alert and the screen stays open.
        a.type(R.id.etEmail, "nobody@example.com"); a.click(R.id.btnSubmit)
        assertTrue(message().startsWith("There is no user record")); ok()
        // A known address gets the sent alert, the screen finishes, and the newest outbox mail is
        // a resetPassword to that address.
        a.type(R.id.etEmail, "ann@example.com"); a.click(R.id.btnSubmit)
        assertEquals("Email has already sent.", message()); ok()
        assertTrue(a.isFinishing)
        val mail = FirebaseAuth.OUTBOX.last()
        assertEquals("resetPassword to ann@example.com", "${mail.kind} to ${mail.to}")
    }

    /**
     * Fills the form with a fixed address and password and the given name, then picks a birthday
     * and a gender.
     */
    private fun signUpForm(a: SignUpActivity, name: String) {
        a.type(R.id.etName, name); a.type(R.id.etEmail, "carl@example.com"); a.type(R.id.etPassword, "password1")
        // Tapping the birthday opens a DatePickerDialog; its month argument is zero-based, so 2 is
        // March, shown as Mar and stored as month 03.
        a.click(R.id.etBirthday)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 2, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // Idles after the positive button so the picked date is written into the field before the
        // next step.
        idle()
        a.click(R.id.male)
    }

    /** Permission, picker handing back a photo file, then the crop that ImageUtils.startCrop starts. */
    private fun pickPhoto(a: SignUpActivity) {
        // The first tap only shows the explanation alert. After ok, the permission is granted on
        // the shadow application and the result is delivered by hand with 0, which is
        // PackageManager.PERMISSION_GRANTED, so the picker opens.
        a.click(R.id.profileImage)
        assertEquals(a.getString(R.string.request_access_photo), message()); ok()
        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.onRequestPermissionsResult(123, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        val pick = forResult(a)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A real 600 by 500 PNG is written to the cache directory so the crop screen has a file it
        // can decode; its file Uri is handed back as the picker's data.
        val photo = File(a.cacheDir, "me.png").apply { outputStream().use { Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))); idle()
        // The picker result starts the crop screen, which is run through result; its done action
        // hands the cropped image back to the sign-up screen.
        result(a, UCropActivity::class.java) { it.click(UCropActivity.ID_DONE) }
    }

    /** B17: sign up with photo, birthday and gender; the mailed link verifies the account, which then logs in by email */
    @Test
    fun signUp() {
        val a = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // The action bar title is the sign-up string.
        assertEquals(a.getString(R.string.signUp), a.supportActionBar!!.title)
        signUpForm(a, "Carl Jensen")
        // The picked date is shown as a three-letter month, a two-digit day and the year.
        assertEquals("Mar 05, 1990", a.findViewById<EditText>(R.id.etBirthday).text.toString())
        pickPhoto(a)
        a.click(R.id.btnSubmit)
        assertEquals("Please verify your email: carl@example.com", message())
        val uid = auth.currentUser!!.uid
        val user = fs.document("users/$uid").get().result
        // The profile stores the name, the birthday in year-month-day form, the gender from the
        // checked radio button and the address.
        assertEquals(listOf("Carl Jensen", "1990-03-05", "male", "carl@example.com"), listOf("name", "birthday", "gender", "email").map { user.getString(it) })
        // Exactly one file lies under filesDir/firebase-storage/images/users/<uid>, which is where
        // the uploaded photo ends up.
        assertEquals(1, File(a.filesDir, "firebase-storage/images/users/$uid").list()!!.size)
        // After ok the screen closes and signs out; logging in succeeds only once the mailed link
        // has been opened.
        ok(); assertTrue(a.isFinishing); assertNull(auth.currentUser)
        assertTrue(FirebaseAuth.openEmailLink(FirebaseAuth.OUTBOX.single { it.to == "carl@example.com" }.link))
        val login = login()
        login.click(R.id.btnEmail)
        result(login, LoginWithEmailActivity::class.java) { emailLogin(it, "carl@example.com", "password1") }
        assertEquals(MainActivity::class.java.name, started(login))
    }

    /** B17: a photo is required, then a name of 8 or more; an address already taken is refused by the sign-in service */
    @Test
    fun signUpRules() {
        // The address used by signUpForm is already taken by this account.
        newUser("carl@example.com", "Carl Jensen", "password1"); auth.signOut()
        val a = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // The name "Carl" has four characters, fewer than the eight the name check needs.
        signUpForm(a, "Carl")
        a.click(R.id.btnSubmit)
        // The photo is checked before the name, so the short name is only refused once a photo has
        // been picked.
        assertEquals(a.getString(R.string.alertEmptyImage), message()); ok()
        pickPhoto(a)
        a.click(R.id.btnSubmit)
        assertEquals(a.getString(R.string.alertNameLessThanLimit), message()); ok()
        a.type(R.id.etName, "Carl Jensen"); a.click(R.id.btnSubmit)
        // With photo and name valid, the taken address is refused by Auth's own error message and
        // nobody is signed in.
        assertEquals("The email address is already in use by another account.", message())
        assertNull(auth.currentUser)
    }

    /** B17: a failed photo upload takes the new account back, so sending the form again signs up */
    @Test
    fun signUpAfterFailedUpload() {
        val a = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // An empty permission result counts as a refusal and gives a toast instead of opening the
        // picker.
        a.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
        assertEquals("Can't access your photos", ShadowToast.getTextOfLatestToast())
        signUpForm(a, "Carl Jensen")
        pickPhoto(a)
        // The cropped file behind imageForUpload is read into memory and then deleted, so the
        // first upload fails.
        val photo = File(a.imageForUpload!!.path!!)
        val bytes = photo.readBytes().also { photo.delete() }
        a.click(R.id.btnSubmit)
        assertEquals("Image uploading failed\nplease check your internet", message()); ok()
        // The failed upload leaves nobody signed in, and writing the bytes back lets the second
        // submit create the account and send its verification mail.
        assertNull(auth.currentUser)
        photo.writeBytes(bytes)
        a.click(R.id.btnSubmit)
        assertEquals("Please verify your email: carl@example.com", message())
    }
}
