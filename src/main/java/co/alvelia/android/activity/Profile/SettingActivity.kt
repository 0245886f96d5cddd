/*
 * Shows the signed-in user's email, phone and two messaging switches, and sends edits either to
 * UpdateUserInfoActivity or to the user's document at users/<uid>. onCreate attaches the listeners
 * once. onResume refills the labels and switches from MainActivity.me each time the screen comes
 * to the front, so edits made elsewhere appear on return. onClick handles both the navigation rows
 * and the switch writes.
 */
package co.alvelia.android.activity.Profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity: BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val actionBar = setActionBar(getString(R.string.accountAndSettings))
        actionBar.setDisplayHomeAsUpEnabled(true)
        initInstances()
    }

    private fun initInstances() {
        switchEmail.setOnClickListener(this)
        switchSms.setOnClickListener(this)
        wrapperChangeEmail.setOnClickListener(this)
        wrapperChangePhoneNumber.setOnClickListener(this)
        wrapperChangePassword.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Shows "-" when either the cached user or its field is null.
        tvEmail.text = MainActivity.me?.email ?: "-"
        tvPhone.text = MainActivity.me?.phone ?: "-"
        // A missing options object leaves both switches unchecked.
        switchEmail.isChecked = MainActivity.me?.options?.emailMessage ?: false
        switchSms.isChecked = MainActivity.me?.options?.smsMessage ?: false
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.wrapperChangeEmail -> {
                val intent = Intent(this, UpdateUserInfoActivity::class.java)
                // These "type" strings must match the ones UpdateUserInfoActivity maps; any other
                // value makes that activity finish at once.
                intent.putExtra("type", "email")
                startActivity(intent)
            }
            R.id.wrapperChangePhoneNumber -> {
                val intent = Intent(this, UpdateUserInfoActivity::class.java)
                intent.putExtra("type", "phone")
                startActivity(intent)
            }
            R.id.wrapperChangePassword -> {
                val intent = Intent(this, UpdateUserInfoActivity::class.java)
                intent.putExtra("type", "password")
                startActivity(intent)
            }
            // A switch has already toggled when its click listener runs, so isChecked is the new
            // value being saved; the dotted path updates only that nested field.
            R.id.switchEmail -> {
                firestore.document("users/${MainActivity.uid}").update("options.emailMessage", switchEmail.isChecked)
            }
            R.id.switchSms -> {
                firestore.document("users/${MainActivity.uid}").update("options.smsMessage", switchSms.isChecked)
            }
        }
    }
}
