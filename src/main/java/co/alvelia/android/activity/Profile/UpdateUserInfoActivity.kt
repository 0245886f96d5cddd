/*
 * Hosts an UpdateUserInfoFragment for one kind of account edit chosen by the "type" string extra.
 * onCreate maps that string to a fragment Type, closes the activity for a missing or unknown
 * value, and on first creation adds the fragment into R.id.container with the tag
 * "accountSetting".
 */
package co.alvelia.android.activity.Profile

import android.os.Bundle
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.UpdateUserInfoFragment

class UpdateUserInfoActivity: BaseActivity() {
    /**
     * Stays null until onCreate maps the extra; the local at the "type" extra shadows it, hence
     * the this. prefix.
     */
    private var type: UpdateUserInfoFragment.Type? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phonenumber)
        val actionBar = setActionBar("Account settings")
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        val type: String? = intent.getStringExtra("type")

        // For example "phone" becomes UPDATE_PHONE, while a null extra falls to the else branch.
        when(type) {
            "email" -> {
                this.type = UpdateUserInfoFragment.Type.UPDATE_EMAIL
            }
            "phone" -> {
                this.type = UpdateUserInfoFragment.Type.UPDATE_PHONE
            }
            "password" -> {
                this.type = UpdateUserInfoFragment.Type.UPDATE_PASSWORD
            }
            else -> {
                // Returning right after finish keeps the fragment from being added with a null
                // type.
                finish()
                return
            }
        }
        // A re-created activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) initInstances()
        
    }

    /**
     * Expects type to be set: onCreate returns before this for an unknown one.
     */
    fun initInstances() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction
            .add(R.id.container, UpdateUserInfoFragment.newInstance(type!!), "accountSetting")
            .commit()
    }
}
