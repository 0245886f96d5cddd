/*
 * Keeps one shared helper that stores an app context, builds duration labels, shows toasts and
 * dialogs, and sends user actions to Firebase callable functions. Instance methods read the stored
 * context and the signed-in user fields on MainActivity. The companion's dialog helpers take their
 * own context, and its network helpers return the Task so callers can watch the result.
 */
package co.alvelia.android.manager

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.model.Post
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import java.util.Locale

/**
 * Shared singleton. context and options stay empty until init is called, and isMyDataReady and
 * dpToPx throw before that.
 */
class Contextor private constructor() {
    var context: Context? = null
        private set
    /**
     * Filled by init with eight labels that line up by index with minutes: entry 3 reads as 1 hour
     * for 60, entry 4 as 1.5 hours for 90, and entry 7 as 6 hours for 360.
     */
    var options: Array<CharSequence> = arrayOf()
    /**
     * Each flag blocks a second save of its kind while a call is still in flight.
     */
    private var requestFavorite = false
    private var requestReaction = false

    val minutes = arrayOf(15, 30, 45, 60, 90, 120, 180, 360)

    /**
     * Returns false and shows a toast when any of uid, username or userimage on MainActivity is
     * null.
     */
    fun isMyDataReady(): Boolean {
        if (MainActivity.uid == null || MainActivity.username == null || MainActivity.userimage == null) {
            showToast(context!!.resources.getString(R.string.alertSomethingWrong))
            return false
        }
        return true
    }

    fun init(ctx: Context) {
        context = ctx

        options = arrayOf(ctx.resources.getString(R.string.minutes, "15"),
                ctx.resources.getString(R.string.minutes, "30"),
                ctx.resources.getString(R.string.minutes, "45"),
                ctx.resources.getString(R.string.hour, "1"),
                ctx.resources.getString(R.string.hours, "1.5"),
                ctx.resources.getString(R.string.hours, "2"),
                ctx.resources.getString(R.string.hours, "3"),
                ctx.resources.getString(R.string.hours, "6"))
    }

    fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }


    /**
     * Scales by screen density and truncates toward zero: 10 dp at density 2.75 gives 27 px.
     */
    fun dpToPx(dp: Int): Int {
        var px = dp
        if (context!!.resources.displayMetrics != null)
            px = (px * context!!.resources.displayMetrics.density).toInt()
        return px
    }

    fun saveReaction(type: String, reaction: String, postId: String, commentId: String?) {
        // A call made before the previous one completes is dropped, not queued.
        if (requestReaction) return
        requestReaction = true
        // The !! assertions throw if uid, me, or its name or imageUrl is null.
        val user = hashMapOf(
                "uid" to MainActivity.uid!!,
                "name" to MainActivity.me!!.name!!,
                "imageUrl" to MainActivity.me!!.imageUrl!!)

        val data = hashMapOf(
                "type" to type,
                "reaction" to reaction,
                "user" to user,
                "postId" to postId,
                "queue" to "setReactionPost")

        // A non-null id goes under commentId when type is comment and under replyId for any other
        // type; a null id adds neither key.
        commentId?.let {
            if (type == "comment")
                data["commentId"] = it
            else
                data["replyId"] = it
        }

        // Completion clears the flag whether the call succeeded or failed.
        FirebaseFunctions.getInstance().getHttpsCallable("server").call(data).addOnCompleteListener { requestReaction = false }
    }

    fun saveFavorite(type: String, id: String, favorite: Boolean) {
        if (requestFavorite) return
        requestFavorite = true
        val user = hashMapOf(
                "uid" to MainActivity.uid!!,
                "name" to MainActivity.me!!.name!!,
                "imageUrl" to MainActivity.me!!.imageUrl!!)

        val data = hashMapOf(
                "user" to user,
                "type" to type,
                "id" to id,
                "value" to favorite,
                "queue" to "setFavorite")

        FirebaseFunctions.getInstance().getHttpsCallable("server").call(data).addOnCompleteListener { requestFavorite = false }
    }

    companion object {

        /**
         * Without this name the getter would compile to getInstance() and clash with the function
         * below on the JVM.
         */
        @get:JvmName("instance")
        val instance: Contextor by lazy { Contextor() }

        fun getInstance(): Contextor = instance

        /**
         * Exceptions from building or showing the dialog are swallowed, so a failure shows
         * nothing. With no listener the OK button only closes the dialog; setCancelable(false)
         * blocks closing by back press or outside tap.
         */
        fun showOKDialog(context: Context, message: String?, okListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null) {
            try {
                AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton("OK", okListener?.let { l -> DialogInterface.OnClickListener { dialog, which -> l(dialog, which) } })
                        .setCancelable(false)
                        .create()
                        .show()
            } catch (ignore: Exception) {
            }

        }

        fun showOKDialog(context: Context, title: String?, message: String?, okListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null) {
            try {
                AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", okListener?.let { l -> DialogInterface.OnClickListener { dialog, which -> l(dialog, which) } })
                        .setCancelable(false)
                        .create()
                        .show()
            } catch (ignore: Exception) {
            }

        }

        fun showOKCancelDialog(context: Context, message: String?, okListener: (dialog: DialogInterface, which: Int) -> Unit, cancelListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null) {
            showOKCancelDialogWithTitle(context, null, message, okListener, cancelListener)
        }

        /**
         * Unlike showOKDialog, this catches no exceptions, so a failure to show reaches the
         * caller.
         */
        fun showOKCancelDialogWithTitle(context: Context, title: String?, message: String?, okListener: (dialog: DialogInterface, which: Int) -> Unit, cancelListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null) {
            AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK") { dialog, which -> okListener(dialog, which) }
                    .setNegativeButton("Cancel", cancelListener?.let { c -> DialogInterface.OnClickListener { dialog, which -> c(dialog, which) } })
                    .setCancelable(false)
                    .create()
                    .show()
        }

        /**
         * which is the index of the tapped entry, so passing the options field pairs it with
         * minutes[which].
         */
        fun showListDialog(context: Context, title: String?, options: Array<CharSequence>, cancelable: Boolean = true, listener: (dialog: DialogInterface, which: Int) -> Unit) {
            AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(options) { dialog, which -> listener(dialog, which) }
                    .setCancelable(cancelable)
                    .create()
                    .show()
        }

        /**
         * Has no in-flight guard, and uid is put in the map without a null check.
         */
        fun saveFollowing(tutorId: String, following: Boolean): Task<HttpsCallableResult> {
            val data = hashMapOf(
                    "userId" to MainActivity.uid,
                    "tutorId" to tutorId,
                    "follow" to following,
                    "queue" to "following")
            return FirebaseFunctions.getInstance().getHttpsCallable("server").call(data)
        }

        /**
         * Goes to the content callable rather than server, always with clubPosted false; post.id
         * must be non-null or the !! throws.
         */
        fun deletePost(post: Post): Task<HttpsCallableResult> {
            val user = hashMapOf(
                    "uid" to MainActivity.uid,
                    "name" to MainActivity.me!!.name!!,
                    "imageUrl" to MainActivity.me!!.imageUrl!!)

            val reqData = hashMapOf(
                    "clubPosted" to false,
                    "postId" to post.id!!,
                    "user" to user,
                    "queue" to "deletePost")

            return FirebaseFunctions.getInstance().getHttpsCallable("content").call(reqData)
        }

        /**
         * Adds the device language code, such as en, under locale, overwriting any existing locale
         * key in the caller's own map. The in String bound lets maps with a wider value type, such
         * as Any, be passed.
         */
        fun callFunctions(name: String, data: HashMap<String, in String>): Task<HttpsCallableResult> {
            data["locale"] = Locale.getDefault().language
            return FirebaseFunctions.getInstance().getHttpsCallable(name).call(data)
        }

    }

}
