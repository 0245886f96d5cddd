/*
 * Serves as the entry screen: a carousel of four welcome images above buttons for phone login,
 * email login, sign-up and password reset. Phone and email login run as separate activities
 * started for a result. When either returns RESULT_OK, checkBan reads the signed-in user's
 * Firestore document to decide whether to continue. Only an existing user whose ban flag is false
 * reaches MainActivity, and this screen then finishes. A banned user is signed out after the
 * notice is dismissed, and a missing document or a failed read is reported in a dialog.
 */
package co.alvelia.android.activity.Login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.User

import com.google.firebase.auth.FirebaseAuth
import com.synnapps.carouselview.CarouselView
import com.synnapps.carouselview.ImageListener

class LoginActivity : BaseActivity(), View.OnClickListener {

    private lateinit var carouselView: CarouselView
    private lateinit var tvSignUp: TextView
    private lateinit var tvForgotPassword: TextView
    private lateinit var btnPhone: AppCompatButton
    private lateinit var btnEmail: AppCompatButton
    /**
     * The page count and the image lookup both come from this array, so positions 0 to 3 each map
     * to one drawable; adding an entry adds a page.
     */
    private val welcomeImages = intArrayOf(
        R.drawable.welcome1,
        R.drawable.welcome2,
        R.drawable.welcome3,
        R.drawable.welcome4
    )

    lateinit var mAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initInstances(savedInstanceState)
    }

    private fun initInstances(savedInstanceState: Bundle?) {

        mAuth = FirebaseAuth.getInstance()
        carouselView = findViewById(R.id.carouselView)
        btnPhone = findViewById(R.id.btnPhone)
        btnEmail = findViewById(R.id.btnEmail)
        tvSignUp = findViewById(R.id.tvSignUp)
        tvForgotPassword = findViewById(R.id.tvForgotPassword)

        carouselView.setImageListener(imageListener)
        carouselView.setPageCount(welcomeImages.size)

        btnPhone.setOnClickListener(this)
        btnEmail.setOnClickListener(this)
        tvSignUp.setOnClickListener(this)
        tvForgotPassword.setOnClickListener(this)

    }

    /**
     * The carousel asks for positions below the count set from welcomeImages.size, which keeps the
     * index in range.
     */
    private val imageListener: ImageListener = object : ImageListener {
        override fun setImageForPosition(position: Int, imageView: ImageView) {
            imageView.setImageResource(welcomeImages[position])
        }
    }

    /**
     * Runs after a child login activity reports success, so mAuth.uid belongs to the user who just
     * signed in and forms the path users/<uid>. Both the success and failure listeners hide the
     * loading indicator.
     */
    private fun checkBan() {
        showLoading()
        firestore.document("users/${mAuth.uid}").get().addOnSuccessListener { snapshot ->
            hideLoading()
            if (!snapshot.exists()) {
                Contextor.showOKDialog(
                    this,
                    getString(R.string.alertSomethingWrong)
                )
                return@addOnSuccessListener
            }

            // The document exists at this point, so it is read as a User and its ban flag chooses
            // the branch.
            val user = snapshot.toObject(User::class.java)!!
            if (!user.ban) {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                // Signing out when the notice is dismissed leaves the user on this screen with no
                // session, free to pick a login method again.
                Contextor.showOKDialog(this, "This account has been banned",
                    { dialog, which ->
                        mAuth.signOut()
                    })
            }
        }.addOnFailureListener {
            hideLoading()
            Contextor.showOKDialog(this, it.localizedMessage)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnPhone -> startActivityForResult(
                Intent(this, LoginWithPhoneActivity::class.java),
                REQUEST_PHONE
            )

            R.id.btnEmail -> startActivityForResult(
                Intent(this, LoginWithEmailActivity::class.java),
                REQUEST_EMAIL
            )

            R.id.tvSignUp -> {
                val intent = Intent(this, SignUpActivity::class.java)
                startActivity(intent)
            }

            R.id.tvForgotPassword -> {
                val intent = Intent(this, ForgotPasswordActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Any other result code, such as backing out of a login screen, is ignored. Both request codes
     * lead to the same ban check; the codes only tell the two launches apart.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_PHONE -> {
                    checkBan()
                }

                REQUEST_EMAIL -> {
                    checkBan()
                }

            }
        }
    }

    /**
     * Passed to startActivityForResult and matched in onActivityResult; the two must differ so
     * each result maps to the right launch.
     */
    companion object {
        private const val REQUEST_PHONE = 11111
        private const val REQUEST_EMAIL = 11112
    }
}
