package co.alvelia.android.fragment

import androidx.fragment.app.Fragment
import co.alvelia.android.activity.Base.BaseActivity
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Parent of the app's fragments. The loading indicator is the host BaseActivity's.
 */
open class BaseFragment : Fragment() {

    val firestore: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    fun hideLoading() {
        (activity as? BaseActivity)?.hideLoading()
    }
}
