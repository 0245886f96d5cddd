/*
 * Builds the main screen: a toolbar whose subject title opens a filter, shortcuts to schedule,
 * search and a coins web page, and a two-tab pager with a tutor list and an inquiry list.
 * onCreateView sets up the pager and tabs, then onViewCreated wires the clicks and fetches the
 * category config from Firestore into the shared companion field that subjectTitle reads. A
 * subject picked in the filter comes back through onActivityResult, is saved to preferences and
 * pushed into both pages before they reload. The pages are reached through pagerFragments, which
 * the adapter fills as the pager creates or restores them.
 */
package co.alvelia.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import co.alvelia.android.R
import co.alvelia.android.activity.Base.WebViewActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Tutor.FilterActivity
import co.alvelia.android.activity.Tutor.ScheduleActivity
import co.alvelia.android.activity.Tutor.SearchActivity
import co.alvelia.android.manager.AppPreference
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Categories
import co.alvelia.android.model.Filter
import co.alvelia.android.view.customView.CustomTextView
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.review.ReviewManagerFactory
import java.text.NumberFormat
import java.util.Locale

/**
 * Acts as the click listener for its own views and tells them apart by comparing the clicked view
 * with each one looked up by id.
 */
class MainFragment : BaseFragment(), View.OnClickListener {
    private lateinit var pref: AppPreference
    /**
     * Replaced in initInstances by the stored subject before any page is built.
     */
    private var subject: String = "english"
    /**
     * Both slots stay null until SectionsPagerAdapter.instantiateItem fills them (with a new page or
     * one the pager restored), so the list size must match getCount.
     */
    private var pagerFragments: ArrayList<Fragment?> = arrayListOf(null, null)
    private lateinit var mViewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    /**
     * Kept at 0 by this class, so the pager opens on the tutor tab.
     */
    private var initTabAt: Int = 0

    companion object {
        /**
         * Shared by all instances and null until loadCategory succeeds; while null, subjectTitle
         * returns "" and a tap on the title does nothing.
         */
        var categories: Categories? = null
        /**
         * Matched in onActivityResult to pick out the filter's result.
         */
        const val REQUEST_FILTER = 11234
        var filter = Filter()
        fun newInstance(): MainFragment {
            val fragment = MainFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }

        const val PAGE_NAME = "main"

        /**
         * Reads categories.lang[subject][locale]; a missing config, an unknown subject or a
         * missing translation all give "", which setTitle treats as nothing to show.
         */
        fun subjectTitle(subject: String?): String {
            val local = currentLocale
            return categories?.lang?.get(subject)?.get(local) ?: ""
        }

        /**
         * Only two keys come out: a device language of "th" gives "th", and any other, such as
         * "fr", gives "en".
         */
        val currentLocale: String
            get() {
                val locale = Locale.getDefault()
                var local = locale.language
                if (local == "th") {
                    local = "th"
                } else {
                    local = "en"
                }
                return local
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_main, container, false)
        (activity as AppCompatActivity).let {
            it.setSupportActionBar(root.findViewById<Toolbar>(R.id.toolbar))
            it.supportActionBar!!.let { supportActionBar ->
                supportActionBar.title = ""
            }
        }
        initInstances(root)
        return root
    }

    private fun initInstances(rootView: View) {
        // Init 'View' instance(s) with rootView.findViewById here
        pref = AppPreference.getInstance()
        // Read before the adapter exists so that getItem hands new pages the stored subject.
        subject = pref.selectedSubject
        val fragmentPagerAdapter = SectionsPagerAdapter(childFragmentManager)
        mViewPager = rootView.findViewById(R.id.viewPager)
        mViewPager.adapter = fragmentPagerAdapter

        tabLayout = rootView.findViewById(R.id.tabLayout)
        // This creates one tab per adapter page, so tabs 0 and 1 exist for the labels set next.
        tabLayout.setupWithViewPager(mViewPager)
        tabLayout.getTabAt(0)!!.text = getString(R.string.instructor)
        tabLayout.getTabAt(1)!!.text = getString(R.string.inquiryHeader)
        mViewPager.currentItem = initTabAt
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<CustomTextView>(R.id.tvCategory).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibClassGroup).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibSearch).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.coinsLayout).setOnClickListener(this)
        // The fetch is asynchronous, so the title and the first-run filter appear only after it
        // succeeds.
        loadCategory()

        setCoins()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the title on every return to the screen; before the categories arrive this
        // does nothing, and loadCategory calls it again.
        setTitle()
    }

    override fun onClick(view: View) {
        if (view === requireView().findViewById<ImageButton>(R.id.ibClassGroup)) {
            val intent = Intent(activity, ScheduleActivity::class.java)
            intent.putExtra("userView", true)
            startActivity(intent)
        } else if (view === requireView().findViewById<ImageButton>(R.id.ibSearch)) {
            val intent = Intent(activity, SearchActivity::class.java)
            startActivity(intent)
        } else if (view === requireView().findViewById<CustomTextView>(R.id.tvCategory)) {
            // The filter opens only once the categories have loaded.
            if (categories != null) {
                showFilterTutor()
            }
        } else if (view === requireView().findViewById<LinearLayout>(R.id.coinsLayout)) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "Coins")
            intent.putExtra("pageName", "coins")
            intent.putExtra("url", "https://app-site.example/webview/coins")
            startActivity(intent)
        }
    }

    private fun setTitle() {
        val title = subjectTitle(subject)
        // Leaves the earlier text and visibility untouched when no title is found.
        if (title.isEmpty())
            return
        view?.findViewById<CustomTextView>(R.id.tvCategory)?.let {
            it.text = title
            it.visibility = if (title.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Formats with the default locale's grouping, so 12345 coins show as "12,345" under an English
     * US locale.
     */
    fun setCoins() {
        requireView().findViewById<CustomTextView>(R.id.tvCoins)?.let {
            it.text = NumberFormat.getInstance().format(MainActivity.coins)
        }
    }

    private fun showFilterTutor() {
        val intent = Intent(activity, FilterActivity::class.java)
        intent.putExtra("subject", subject)
        // The chosen subject returns through onActivityResult under REQUEST_FILTER.
        startActivityForResult(intent, REQUEST_FILTER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both pages reload even when the subject is unchanged, so confirming the same subject
        // still refreshes the lists; the casts rely on slot 0 holding the tutor page and slot 1
        // the inquiry page.
        if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK) {
            val newSubject = data!!.getStringExtra("subject")!!
            if (this.subject != newSubject) {
                pref.selectedSubject = newSubject
                this.subject = newSubject
                (pagerFragments[0] as TutorListFragment).subject = newSubject
                (pagerFragments[1] as InquiryListFragment).subject = newSubject
            }
            (pagerFragments[0] as TutorListFragment).reloadData()
            (pagerFragments[1] as InquiryListFragment).reloadData()
        }
    }

    private fun loadCategory() {
        // Only a success with an existing document changes anything; a failed fetch leaves the
        // title, flags and counters as they were.
        firestore.document("configs/categories").get().addOnSuccessListener {
            if (it != null && it.exists()) {
                categories = it.toObject(Categories::class.java)!!
                setTitle()
                // The flag is cleared before the filter opens, so the first-run filter shows only
                // once; a screen already left keeps it for the next start.
                if (pref.firstTimeOpenApp && isAdded) {
                    pref.firstTimeOpenApp = false
                    showFilterTutor()
                }
                // Counts each successful load, so a review is requested on the 20th, 40th and
                // later loads.
                pref.openAppCount++
                if (pref.openAppCount % 20 == 0) {
                    inAppReview()
                }
            }
        }
    }

    private fun inAppReview() {
        // The review task completes asynchronously, so the same check runs again in its callback
        // in case the fragment has left its activity.
        if (activity === null) return
        val manager = ReviewManagerFactory.create(activity!!)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (activity === null) return@addOnCompleteListener
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished; the app flow continues whatever the result.
                }
            } else {
                // Shows the exception text in a dialog when the review request fails.
                Contextor.showOKDialog(requireActivity(), task.exception.toString())
                // Show the error to the user.
            }
        }
    }

    /**
     * An inner class, so it reads the outer subject and writes the outer pagerFragments.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val fragment: Fragment
            // Every position other than 0 gives the inquiry page; with getCount at 2 that is
            // position 1.
            if (position != 0) {
                val inquiryListFragment = InquiryListFragment.newInstance()
                inquiryListFragment.subject = subject
                pagerFragments[position] = inquiryListFragment
                fragment = inquiryListFragment
            } else {
                val tutorListFragment = TutorListFragment.newInstance()
                tutorListFragment.subject = subject
                pagerFragments[position] = tutorListFragment
                fragment = tutorListFragment
            }
            return fragment
        }

        override fun getCount(): Int {
            // Must match the size of pagerFragments and the two tab labels set in initInstances.
            return 2
        }

        // Pages restored after rotation or process death come back without getItem, so each slot
        // is filled here with the page the pager actually shows.
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { pagerFragments[position] = it as Fragment }
    }
}
