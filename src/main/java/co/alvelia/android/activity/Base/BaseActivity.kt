package co.alvelia.android.activity.Base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import co.alvelia.android.R
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Parent of the app's activities: action bar set-up, a blocking loading indicator, the soft
 * keyboard and Firestore.
 */
open class BaseActivity : AppCompatActivity() {

    private var loadingDialog: Dialog? = null

    val firestore: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    /**
     * Titles the support action bar and returns it. Without a window action bar, the layout's
     * toolbar becomes the action bar.
     */
    fun setActionBar(title: String?): ActionBar {
        if (supportActionBar == null) setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar!!
        actionBar.title = title
        return actionBar
    }

    /**
     * Up closes the screen as Back does.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * A spinner that cannot be cancelled; stays up until hideLoading.
     */
    fun showLoading() {
        val dialog = loadingDialog ?: Dialog(this).also {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(ProgressBar(this))
            it.setCancelable(false)
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog = it
        }
        if (!isFinishing && !dialog.isShowing) dialog.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let { imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
    }

    override fun onDestroy() {
        loadingDialog?.dismiss()
        super.onDestroy()
    }
}
