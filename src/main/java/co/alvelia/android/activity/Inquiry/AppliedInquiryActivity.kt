/*
 * Shows an "Applied jobs" screen with an up button that hosts the list fragment created by
 * InquiryListFragment.newInstance(true) in R.id.container.
 */
package co.alvelia.android.activity.Inquiry

import android.os.Bundle

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.InquiryListFragment

class AppliedInquiryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_applied_inquiry)

        val actionBar = setActionBar("Applied jobs")
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        // After recreation the fragment manager restores the tagged list itself.
        if (savedInstanceState == null) initInstances()
    }

    /**
     * Adds the list under InquiryListFragment.PAGE_NAME; onCreate calls it only on a fresh start,
     * so calling it again would put a second list into the container.
     */
    fun initInstances(){
        supportFragmentManager.beginTransaction()
            .add(R.id.container, InquiryListFragment.newInstance(true), InquiryListFragment.PAGE_NAME)
            .commit()

    }
}
