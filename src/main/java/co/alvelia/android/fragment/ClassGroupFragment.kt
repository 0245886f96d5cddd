/*
 * Shows two class lists in a tabbed pager (upcoming on tab 0, history on tab 1), and the userView
 * flag picks the strings for the toolbar title and tab labels. Entering a room runs in order:
 * onEnterRoomClicked, an optional tutor review check, checkWifi, then runSpeedTest on a background
 * thread. That ends in a rated speed dialog whose OK opens StreamingActivity with the stored room.
 * Cancelling a schedule calls a server function and reloads the upcoming page. The loading
 * indicator is shown before each async step and hidden in that step's callback.
 */
package co.alvelia.android.fragment

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Tutor.TutorReviewActivity
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.Base.WebViewActivity
import co.alvelia.android.activity.StreamingActivity
import co.alvelia.android.manager.AppPreference
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.model.Schedule
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError

class ClassGroupFragment : BaseFragment() {

    private lateinit var tabLayout: TabLayout
    /**
     * True picks the user strings and hides the rule button; false picks the tutor strings and
     * shows it.
     */
    private var userView: Boolean = true
    /**
     * Index of the page selected first; the adapter has exactly two pages, so only 0 and 1 are
     * meaningful.
     */
    private var initTabAt = 0
    private lateinit var pref: AppPreference
    /**
     * Set in onEnterRoomClicked before any async step, then read much later in the speed test
     * completion callback when StreamingActivity is launched.
     */
    private lateinit var room: String

    /**
     * Both fields are created in initInstances but may be replaced by the adapter's
     * instantiateItem, so they always track the page the pager holds.
     */
    private lateinit var upcomingFragment: ClassFragment
    private lateinit var historyFragment: ClassFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is asserted non-null, so creating the fragment any way other than newInstance
        // throws here.
        this.userView = this.arguments!!.getBoolean("userView")
        this.initTabAt = this.arguments!!.getInt("initTabAt")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_class_group, container, false)

        val activity = this.activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        // setSupportActionBar must run before getSupportActionBar, otherwise the action bar is
        // null and the assertion on the next line throws.
        activity .setSupportActionBar(toolbar)
        val actionBar = activity.getSupportActionBar()!!
        actionBar.title = activity.getString(if (this.userView) R.string.tabClass else R.string.schedule)
        actionBar.setDisplayHomeAsUpEnabled(true)

        this.initInstances(rootView)
        return rootView
    }

    private fun initInstances(rootView: View) {

        pref = AppPreference.instance

        // The adapter hands out these same instances (or, after a rotation, points these fields at
        // the restored pages), so cancelling can reload upcomingFragment directly.
        this.upcomingFragment = ClassFragment.newInstance(userView, false)
        this.historyFragment = ClassFragment.newInstance(userView, true)
        val adapter = SectionsPagerAdapter(this@ClassGroupFragment.childFragmentManager, this.context!!)
        val viewPager = rootView.findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = adapter
        this.tabLayout = rootView.findViewById(R.id.tabLayout)
        this.tabLayout.setupWithViewPager(viewPager)
        // Tabs exist only after setupWithViewPager has built one per adapter page, so indexes 0
        // and 1 are valid here.
        this.tabLayout.getTabAt(0)!!.text = getString(if (this.userView) R.string.upcomingClass else R.string.upcomingClassForTutor)
        this.tabLayout.getTabAt(1)!!.text = getString(if (this.userView) R.string.historyClass else R.string.historyClassForTutor)
        viewPager.currentItem = this.initTabAt

        val ibRule = rootView.findViewById<AppCompatImageButton>(R.id.ibRule)!!
        // Only the tutor view (userView false) can open the rules page.
        ibRule.visibility = if (userView) View.GONE else View.VISIBLE
        ibRule.setOnClickListener {
            // Choosing index 0 appends the English query to the URL; the other choice leaves the
            // URL unchanged.
            Contextor.showListDialog(activity!!, null, arrayOf<CharSequence>("English", "ไทย")) { _, which ->
                val lang = if (which == 0) "?lang=en" else ""
                val intent = Intent(activity!!, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.tutor_rule_title))
                intent.putExtra("url", "https://tutoring.example/instructors/rule$lang")
                startActivity(intent)
            }
        }
    }

    fun onEnterRoomClicked(schedule: Schedule) {

        // A schedule without a room or tutorId is ignored silently; room is stored before tutorId
        // is checked.
        if (schedule.room == null) return
        this.room = schedule.room!!
        val tutorId = schedule.tutorId
        if (tutorId == null) return

        // Skip the review check once a review state is stored for this tutor
        if (pref.hasReviewState(tutorId)) {
            checkWifi()
            return
        }

        // Remote check. A positive answer is cached in preferences so the next entry skips both
        // network checks.
        TutorReviewActivity.checkHasReview(tutorId, MainActivity.uid, { isReviewed ->
            if (isReviewed) {
                pref.saveReviewState(tutorId)
                checkWifi()
            } else {
                // Not reviewed yet: a review is demanded only when a paid class with this tutor
                // has finished; otherwise entry proceeds.
                TutorReviewActivity.checkFinishPaidClass(tutorId, MainActivity.uid, { hasFinishedPaidClass ->
                    // Finished paid class, show review dialog
                    if (hasFinishedPaidClass) {

                        // After the review is submitted, only a confirmation is shown; the entry
                        // flow stops here and checkWifi is not called.
                        TutorReviewActivity.showReviewDialog(this.activity as BaseActivity, tutorId, schedule.tutor!!) {
                            Contextor.showOKDialog(this.activity!!, "Review added successfully")
                        }

                    } else {
                        checkWifi()
                    }
                })
            }
        })
    }

    internal fun checkWifi() {
        val context = this.activity!!
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.getConnectionInfo()
        // networkId -1 means Wi-Fi is on but not associated with a network, so that case is
        // treated the same as Wi-Fi off.
        if (!wifiManager.isWifiEnabled || wifiInfo.networkId == -1) {
            // OK still runs the speed test despite the warning; Cancel does nothing and leaves no
            // loading indicator shown.
            Contextor.showOKCancelDialog(this.activity!!, resources.getString(R.string.wifiOnly), { _, _ ->
                showLoading()
                // The speed test runs off the main thread. The loading indicator shown here is
                // hidden in onCompletion or onError.
                Thread { runSpeedTest() }.start()
            })

        } else {
            showLoading()
            Thread { runSpeedTest() }.start()
        }
    }

    fun onCancelScheduleClicked(schedule: Schedule) {
        // Sends userId, scheduleId and the cancelSchedule queue name; scheduleId is asserted
        // non-null.
        Contextor.showOKCancelDialog(this.activity!!, "Are you sure you want to cancel this schedule?", { _, _ ->

            val data = HashMap<String, Any>()
            data["userId"] = MainActivity.uid
            data["scheduleId"] = schedule.id!!
            data["queue"] = "cancelSchedule"
            this.showLoading()
            // Two failure layers are checked: the call itself failing, then a successful call
            // whose response reports success false. Either one shows a dialog and skips the
            // reload.
            Contextor.callFunctions("server", data).addOnCompleteListener { task ->
                this.hideLoading()

                // Check error from gcloud platform
                if (!task.isSuccessful) {
                    Contextor.showOKDialog(this.activity!!, task.exception!!.localizedMessage)
                    return@addOnCompleteListener
                }

                val response = Response(task.result!!.data!!)
                if (!response.success) {
                    Contextor.showOKDialog(this.context!!, response.error!!.message!!)
                    return@addOnCompleteListener
                }

                // Only the upcoming page is refreshed; the history page is left as it was.
                this.upcomingFragment.reloadData()
            }
        })
    }

    internal fun runSpeedTest() {
        // Seconds. The same value converts to milliseconds for the download limit and into the
        // divisor for the rate.
        val duration = 3
        val testSocket = SpeedTestSocket()
        testSocket.addSpeedTestListener(object : ISpeedTestListener {
            override fun onCompletion(report: SpeedTestReport) {

                // The fragment may have been detached while the test ran. In that case nothing is
                // shown and the loading indicator is not hidden here.
                val activity = this@ClassGroupFragment.activity
                if (activity != null) {
                    activity.runOnUiThread {
                        hideLoading()

                        // Example: a value of 1536000 over 3 seconds gives 1536000 / 3000000 =
                        // 0.512, which is not below 0.512 but is below 1.024, so the rating is
                        // internetGood.
                        val rate = report.temporaryPacketSize / (duration * 1000000).toDouble()
                        // Thresholds double at each step: 0.256, 0.512, 1.024 and 2.048, with
                        // anything at or above 2.048 rated excellent.
                        val ratingTitle = if (rate < 0.256) {
                            this@ClassGroupFragment.getString(R.string.internetPoor)
                        } else if (rate < 2 * 0.256) {
                            this@ClassGroupFragment.getString(R.string.internetFair)
                        } else if (rate < 4 * 0.256) {
                            this@ClassGroupFragment.getString(R.string.internetGood)
                        } else if (rate < 8 * 0.256) {
                            this@ClassGroupFragment.getString(R.string.internetVeryGood)
                        } else {
                            this@ClassGroupFragment.getString(R.string.internetExcellent)
                        }
                        val message = this@ClassGroupFragment.getString(R.string.internetSpeedDialog, ratingTitle)

                        // The user sees the rating and chooses whether to enter. OK starts
                        // streaming with the room stored earlier, and Cancel stays here.
                        Contextor.showOKCancelDialog(this@ClassGroupFragment.activity!!, message, { _, _ ->
                            val intent = Intent(this@ClassGroupFragment.activity, StreamingActivity::class.java)
                            intent.putExtra("room", room)
                            startActivity(intent)
                        })
                    }
                }
            }

            // Library callbacks come off the main thread, so UI work is posted to the activity; a
            // null activity skips it entirely.
            override fun onError(speedTestError: SpeedTestError, errorMessage: String) {
                val activity = this@ClassGroupFragment.activity
                activity?.runOnUiThread {
                    hideLoading()
                    Contextor.showOKDialog(activity, errorMessage)
                }
            }

            override fun onProgress(percent: Float, report: SpeedTestReport) {

            }
        })
        // The download URL comes from preferences, falling back to the built-in default. The
        // download stops after duration * 1000 = 3000 ms.
        testSocket.startFixedDownload(pref.getString("speedTestUrl", "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/speedtest%2FThe%20Social%20Network.mkv?alt=media&token=YOUR_DOWNLOAD_TOKEN"), duration * 1000)
    }

    companion object {
        const val PAGE_NAME = "class"
        /**
         * The only supported way to build this fragment, since onCreate requires both arguments.
         */
        fun newInstance(userView: Boolean, initTabAt: Int): ClassGroupFragment {

            val fragment = ClassGroupFragment()
            val args = Bundle()
            args.putBoolean("userView", userView)
            args.putInt("initTabAt", initTabAt)
            fragment.arguments = args
            return fragment
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager, context: Context) : FragmentPagerAdapter(fm) {

        /**
         * Hands out the instances held in the fields instead of creating new ones, so the host can
         * call reloadData on the same object.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> upcomingFragment
            else -> historyFragment
        }

        /**
         * Fixed at two pages to match the two tab labels set in initInstances.
         */
        override fun getCount(): Int {
            return 2
        }

        // After a rotation the pager shows the pages it restored, not the new ones getItem hands
        // out, so the fields are pointed at the pages actually shown.
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { if (position == 0) upcomingFragment = it as ClassFragment else historyFragment = it as ClassFragment }
    }
}
