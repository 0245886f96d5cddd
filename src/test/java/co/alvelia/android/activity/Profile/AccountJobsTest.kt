/*
 * Robolectric tests drive UpdateUserInfoActivity in its email, password and phone modes, and
 * PhoneDialogActivity, against in-process FirebaseAuth and Firestore. They check results in the
 * user document, the auth state and the auth mail and SMS outboxes. setUp resets auth, stores a
 * defaultFlagUrl preference and creates a fresh user whose id goes into MainActivity.uid, which
 * user() then reads. Each helper that clicks also calls idle(), so queued tasks and dialogs settle
 * before the next assertion. Because dialog() always reads the latest dialog, each test reads a
 * message before pressing ok and opening the next one.
 */
package co.alvelia.android.activity.Profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.alvelia.android.R
import co.alvelia.android.TestSupport.call
import co.alvelia.android.TestSupport.idle
import co.alvelia.android.TestSupport.newUser
import co.alvelia.android.activity.Base.PhoneDialogActivity
import co.alvelia.android.activity.Login.LoginActivity
import co.alvelia.android.activity.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val auth get() = FirebaseAuth.getInstance()
    /**
     * Reads users/<MainActivity.uid> and returns one string field from the task's result, or null
     * when the field is absent (getString).
     */
    private fun user(f: String) = FirebaseFirestore.getInstance().document("users/${MainActivity.uid}").get().result.getString(f)

    @Before
    fun setUp() {
        FirebaseAuth.reset()
        // Written to the preferences file named "app", so screens that read defaultFlagUrl find a
        // value.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putString("defaultFlagUrl", "http://127.0.0.1:9/th.png").commit()
        // The password given here is the current password that changeEmail and changePassword type
        // in.
        MainActivity.uid = newUser("ann@example.com", "Ann Smith", "password1")
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idling after the click lets the button's callback and any task it starts finish, so a dialog
     * it opens becomes the latest one.
     */
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun account(type: String) = Robolectric.buildActivity(UpdateUserInfoActivity::class.java, Intent().putExtra("type", type)).setup()
    /**
     * Matches the number exactly in international form, such as "+66812345678", and takes the
     * newest code sent to it.
     */
    private fun code(phone: String) = FirebaseAuth.SMS_OUTBOX.last { it.to == phone }.code

    /** B24: a new email after the password; the new address gets a mail, and the user must sign in again */
    @Test
    fun changeEmail() {
        val a = account("email").get()
        assertEquals("Change email", a.findViewById<TextView>(R.id.tvTitle).text)
        a.type(R.id.etNewEmail, "ann.new@example.com"); a.type(R.id.etPassword, "password1"); a.click(R.id.btnSubmit)
        // The first dialog only confirms; the change runs after ok, and then "Success!" appears.
        assertEquals("After successful operation you need to verify your email and sign in again", message()); ok()
        assertEquals("Success!", message())
        assertEquals("ann.new@example.com", user("email"))
        assertEquals("ann.new@example.com", FirebaseAuth.OUTBOX.last().to)
        ok()
        // After the second ok, the user is signed out and the screen closes.
        assertTrue(a.isFinishing); assertNull(auth.currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The old address no longer signs in, so the change replaced it rather than adding one.
        assertFalse(auth.signInWithEmailAndPassword("ann@example.com", "password1").isSuccessful)
    }

    /** B25: the password changes after the current one is given; a wrong current one is refused */
    @Test
    fun changePassword() {
        val a = account("password").get()
        a.type(R.id.etPassword, "password2"); a.type(R.id.etNewPassword, "newsecret9"); a.click(R.id.btnSubmit)
        // Only the prefix is checked; a wrong current password must be refused before anything
        // changes.
        assertTrue(message().startsWith("The password is invalid")); ok()
        // The new-password field keeps its text, so only the current password is retyped.
        a.type(R.id.etPassword, "password1"); a.click(R.id.btnSubmit)
        assertEquals("Success!", message()); ok()
        assertTrue(a.isFinishing)
        // Signing out first means the next sign-in checks the stored new password rather than an
        // existing session.
        auth.signOut()
        assertTrue(auth.signInWithEmailAndPassword("ann@example.com", "newsecret9").isSuccessful)
    }

    /** B26: a phone number is linked with the texted code, then changed to another one */
    @Test
    fun changePhone() {
        // Two rounds, each on a fresh activity: the first links a number and the second replaces
        // it.
        for (number in listOf("0812345678", "0898765432")) {
            val a = account("phone").get()
            val sms = a.findViewById<EditText>(R.id.etSms)
            // The SMS field stays disabled until a code has been requested for a number.
            assertFalse(sms.isEnabled)
            a.type(R.id.etNewPhone, number); a.click(R.id.btnSubmit)
            assertTrue(sms.isEnabled)
            // The leading zero is dropped and +66 is prefixed: "0812345678" becomes
            // "+66812345678", the form that auth and the user document hold.
            val phone = "+66" + number.drop(1)
            a.type(R.id.etSms, code(phone)); a.click(R.id.btnSubmit)
            assertEquals("Success!", message()); ok()
            assertEquals(phone, auth.currentUser!!.phoneNumber)
            assertEquals(phone, user("phone"))
        }
    }

    /** B24-B26: an unknown type closes the screen; the chosen form survives re-creation (rotation) */
    @Test
    fun unknownTypeAndRecreate() {
        // "name" is not a handled type, so the screen finishes during setup.
        assertTrue(account("name").get().isFinishing)
        // recreate() destroys and rebuilds the activity as a rotation does; the title and the
        // single fragment show the form is restored once, not added twice.
        val c = account("password").recreate()
        assertEquals("Change password", c.get().findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(1, c.get().supportFragmentManager.fragments.size)
    }

    /** B27: the dialog links a number with its calling code after the texted code; a wrong calling code falls back to +66 */
    @Test
    fun addPhoneNumber() {
        val a = Robolectric.buildActivity(PhoneDialogActivity::class.java).setup().get()
        idle()
        val cc = a.findViewById<EditText>(R.id.etCallingCode)
        // Moving focus away from the calling code is what triggers its check.
        cc.requestFocus(); cc.setText("+999"); a.findViewById<EditText>(R.id.etPhone).requestFocus()
        assertEquals("Calling code is not correct.", message()); ok()
        // After ok, the field is reset to +66.
        assertEquals("+66", cc.text.toString())
        a.type(R.id.etPhone, "0812345678"); a.click(R.id.btnSubmit)
        // The verification field appears only after a code has been sent.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.etVerification).visibility)
        a.type(R.id.etVerification, code("+66812345678")); a.click(R.id.btnSubmit)
        assertEquals("Success", message()); ok()
        assertTrue(a.isFinishing)
        assertEquals("+66812345678", user("phone"))
        assertEquals("+66812345678", auth.currentUser!!.phoneNumber)
    }

    /** B27: with the countries document missing, leaving the calling code still falls back to +66 */
    @Test
    fun phoneDialogWithoutCountries() {
        // Removes the calling-code list; the focus-loss check must still reject the field and fall
        // back.
        FirebaseFirestore.getInstance().document("configs/countries").delete()
        val a = Robolectric.buildActivity(PhoneDialogActivity::class.java).setup().get()
        idle()
        val cc = a.findViewById<EditText>(R.id.etCallingCode)
        // Focus leaves the calling code without any edit.
        cc.requestFocus(); a.findViewById<EditText>(R.id.etPhone).requestFocus()
        assertEquals("Calling code is not correct.", message())
        assertEquals("+66", cc.text.toString())
    }
}
