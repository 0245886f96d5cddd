/*
 * Hosts an InquiryFormFragment for the inquiry named by the "id" extra, which may be absent and is
 * then passed on as null. The submit button sits in the activity's layout, so a tap is routed to
 * the fragment's submit() by finding the fragment through its PAGE_NAME tag.
 */
package co.alvelia.android.activity.Inquiry

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.InquiryFormFragment
import co.alvelia.android.view.customView.CustomTextView

class InquiryFormActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from the intent in onCreate before the fragment is built; null when the caller gave no
     * "id".
     */
    var inquiryId :String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquiry_form)
        inquiryId = intent.getStringExtra("id")

        initInstances()
        // Only on a fresh start, since after recreation the fragment manager restores the tagged
        // form itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.contentContainer, InquiryFormFragment.newInstance(inquiryId), InquiryFormFragment.PAGE_NAME)
                .commit()
        }
    }

    fun initInstances() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = getString(R.string.inquiry)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val btnSubmit = findViewById<CustomTextView>(R.id.btnSubmit)
        btnSubmit.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSubmit -> {
                val fragment =
                    supportFragmentManager.findFragmentByTag(InquiryFormFragment.PAGE_NAME) as InquiryFormFragment
                fragment.submit()
            }
        }
    }
}
