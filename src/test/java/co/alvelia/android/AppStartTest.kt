/*
 * Checks where the launcher activity sends a user who is not signed in.
 */
package co.alvelia.android

import co.alvelia.android.activity.Login.LoginActivity
import co.alvelia.android.activity.MainActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * FirebaseAuth.reset() runs before each test; the test relies on no user being signed in.
     */
    @Before
    fun signedOut() = FirebaseAuth.reset()

    /** B1: the launcher sends a signed-out user to the login screen. */
    @Test
    fun signedOutUserLandsOnLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's first started activity must be LoginActivity; a null component fails the
        // test.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
