package co.alvelia.android

import android.app.Activity
import android.os.Looper
import co.alvelia.server.Backend
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shared set-up for the jobs' tests: accounts and data made through the Auth stand-in and the backend. */
object TestSupport {
    /** Runs what is queued on the main thread (listeners, posted callbacks). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the screen [from] started for a result, lets [fill] act on it, and hands its result back. */
    fun <T : Activity> result(from: Activity, cls: Class<T>, fill: (T) -> Unit): T {
        val req = shadowOf(from).nextStartedActivityForResult.also { shadowOf(from).nextStartedActivity }
        assertEquals(cls.name, req.intent.component!!.className)
        val a = Robolectric.buildActivity(cls, req.intent).setup().get()
        idle()
        fill(a)
        idle()
        shadowOf(from).receiveResult(req.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        idle()
        return a
    }

    /** Calls a callable of the backend as the signed-in user; returns its reply map. */
    @Suppress("UNCHECKED_CAST")
    fun call(name: String, queue: String, vararg fields: Pair<String, Any?>): Map<String, Any?> =
            Backend.call(name, hashMapOf("queue" to queue, *fields)) as Map<String, Any?>

    /** Creates, verifies and signs in an account with a registered profile; returns its uid. */
    fun newUser(email: String, name: String = "Test User", password: String = "secret1", phone: String = "", gender: String = "female"): String {
        // MainActivity's IP lookup goes to this machine, not to the address the code names
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app", 0)
                .edit().putString("checkIpUrl", "http://127.0.0.1:9/").commit()
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, password).result
        auth.currentUser!!.sendEmailVerification()
        FirebaseAuth.openEmailLink(FirebaseAuth.OUTBOX.last().link)
        call("server", "registerUser", "uid" to auth.currentUser!!.uid, "name" to name, "imageUrl" to "file:///dev/null", "birthday" to "03-05-1990",
                "gender" to gender, "email" to email, "phone" to phone)
        return auth.currentUser!!.uid
    }

    /** Gives the signed-in user a tutor profile teaching [subject] at [rate] an hour, with [video] if given; returns the tutor id. */
    fun makeTutor(subject: String = "english", rate: Int = 300, video: String = ""): String {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        call("server", "setTutorProfile", "user" to hashMapOf("uid" to uid), "subjects" to arrayListOf(subject),
                "categories" to hashMapOf(subject to hashMapOf("title" to subject, "description" to "Lessons", "videoUrl" to video, "rates" to hashMapOf("1" to rate))),
                "location" to hashMapOf("countryCode" to "TH", "country" to "Thailand"))
        @Suppress("UNCHECKED_CAST")
        return (com.google.firebase.firestore.FirebaseFirestore.getInstance().document("users/$uid").get().result.get("tutorId") as String)
    }
}
