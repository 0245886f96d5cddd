/*
 * Shows the premium instructor details held in MainActivity.me and links to two further screens.
 * onCreate sets the layout and an up-enabled toolbar, then initInstances sends clicks on both row
 * wrappers to this activity's onClick and fills the day, ticket, start and end text views from the
 * premium data. onClick then opens either the applied-inquiries screen or a web view of the
 * premium package page.
 */
package co.alvelia.android.activity.Profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.Base.WebViewActivity
import co.alvelia.android.activity.Inquiry.AppliedInquiryActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.model.User
import co.alvelia.android.view.customView.CustomTextView
import org.joda.time.DateTime

class PremiumInstructorActivity : BaseActivity(), View.OnClickListener{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_instructor)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The !! depends on setSupportActionBar having just been given the layout's toolbar; if
        // that toolbar were missing, supportActionBar would be null and this would throw.
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Premium instructor"
        }
        initInstances()
    }

    private fun initInstances() {
        findViewById<LinearLayout>(R.id.wrapperAppliedJobs).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.wrapperPremiumPackage).setOnClickListener(this)
        // If me or its premium is null, the four text views keep whatever text the layout gives
        // them.
        MainActivity.me?.premium?.let { premium: User.Premium ->
            findViewById<CustomTextView>(R.id.tvDay).text = premium.day.toString()
            findViewById<CustomTextView>(R.id.tvTicket).text = premium.ticket.toString()
            // Joda formats in the default time zone as a two-digit day, short month name,
            // four-digit year, then 24-hour time in parentheses.
            findViewById<CustomTextView>(R.id.tvStart).text = DateTime(premium.startAt).toString("dd MMM yyyy (HH:mm)")
            findViewById<CustomTextView>(R.id.tvEnd).text = DateTime(premium.endAt).toString("dd MMM yyyy (HH:mm)")

        }
    }

    override fun onClick(view: View){
        when(view.id){

            R.id.wrapperAppliedJobs->{
                startActivity(Intent(this, AppliedInquiryActivity::class.java))
            }
            R.id.wrapperPremiumPackage->{
                // The title, page name and URL travel as string extras on the intent under these
                // exact keys.
                Intent(this, WebViewActivity::class.java).apply {
                    putExtra("title","Premium Package")
                    putExtra("pageName", "package")
                    putExtra("url","https://app.example/webview/premium-instructor")
                }.let {startActivity(it)}
            }

        }

    }

}
