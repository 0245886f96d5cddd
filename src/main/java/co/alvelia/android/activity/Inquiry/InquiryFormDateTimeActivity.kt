/*
 * Lets the user edit an Inquiry.Schedule. The "inquiryDatetime" extra seeds an
 * InquiryFormDateTimeFragment, and whatever the fragment holds is returned to the caller when the
 * screen closes. There is no save button: the result is built in finish(), so any exit that goes
 * through finish() reports the current data.
 */
package co.alvelia.android.activity.Inquiry

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.InquiryFormDateTimeFragment
import co.alvelia.android.model.Inquiry

class InquiryFormDateTimeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquiry_form_datetime)

        initInstances()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.contentContainer, InquiryFormDateTimeFragment.newInstance(
                    intent.getParcelableExtra<Inquiry.Schedule>("inquiryDatetime")), InquiryFormDateTimeFragment.PAGE_NAME)
                .commit()
        }
    }

    fun initInstances() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = getString(R.string.inquiryDate)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * setResult must run before super.finish() for the caller to receive it; the result is
     * RESULT_OK with the fragment's getData() under "data", even when nothing was changed.
     */
    override fun finish() {
        val fragment =
            supportFragmentManager.findFragmentByTag(InquiryFormDateTimeFragment.PAGE_NAME) as InquiryFormDateTimeFragment
        val data = fragment.getData()
        val _data = Intent()
        _data.putExtra("data", data)
        setResult(Activity.RESULT_OK, _data)
        super.finish()
    }
}
