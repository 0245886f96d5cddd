/*
 * Hosts an InquiryFragment for one inquiry, identified by the "id" extra, and hands it the
 * preloaded Inquiry when the caller sent one. The toolbar's option icon belongs to the activity,
 * so taps on it reach the fragment through its PAGE_NAME tag. The fragment talks back through
 * InquiryFragmentListener: onLoaded keeps the loaded inquiry, and hideOption removes the icon.
 */
package co.alvelia.android.activity.Inquiry

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.InquiryFragment
import co.alvelia.android.model.Inquiry

class InquiryDetailActivity : BaseActivity(), View.OnClickListener, InquiryFragment.InquiryFragmentListener {

    /**
     * The fragment calls this once it has the inquiry, so the field below stays null until the
     * first load and then holds the latest copy.
     */
    override fun onLoaded(inquiry: Inquiry) {
        this.inquiry = inquiry
    }

    var inquiry: Inquiry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquiry_detail)
        // "id" is required; "inquiry" is absent when a notification opens the screen, and the
        // fragment then loads it by id.
        val id = intent.getStringExtra("id")!!
        val inquiry = intent.getParcelableExtra<Inquiry>("inquiry")


        initInstances()
        // The toolbar is set up on every creation, but the fragment is added only on a fresh
        // start; after recreation the fragment manager restores it under the same tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.contentContainer, InquiryFragment.newInstance(id,inquiry), InquiryFragment.PAGE_NAME)
                .commit()
        }
    }

    fun initInstances() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = getString(R.string.inquiry)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val ivOption :ImageView = findViewById(R.id.ivOption)
        ivOption.setOnClickListener(this)

    }

    override fun hideOption() {
        val ivOption :ImageView = findViewById(R.id.ivOption)
        ivOption.visibility = View.GONE
    }

    /**
     * The cast relies on onCreate having registered the fragment under PAGE_NAME, which happens
     * before any tap reaches this listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivOption -> {
                val fragment =
                    supportFragmentManager.findFragmentByTag(InquiryFragment.PAGE_NAME) as InquiryFragment
                fragment.clickOption()
            }
        }
    }
}
