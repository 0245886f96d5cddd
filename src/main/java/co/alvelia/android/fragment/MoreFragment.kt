/*
 * Builds the "More" menu screen: a header with the user's name and picture, and a list of menu
 * rows. onCreateView inflates the layout and calls initInstances, which binds the header, keeps
 * the RecyclerView and then calls setMoreList. setMoreList fills the list with a fresh
 * MoreAdapter, and onResume calls it again on every resume. The name, picture, tutor flag and
 * credit count are read from static fields on MainActivity. Tapping the header opens
 * ProfileActivity for the Firebase user captured when the view was set up.
 */
package co.alvelia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.model.More
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.view.MoreListView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import de.hdodenhof.circleimageview.CircleImageView

import java.text.NumberFormat

@Suppress("DEPRECATION")
class MoreFragment : Fragment(), View.OnClickListener {
    /**
     * Firebase user read once in initInstances; only its uid is used, when the header is tapped.
     */
    private var me: FirebaseUser? = null
    /**
     * Assigned in initInstances before setMoreList first runs; setMoreList and onResume depend on
     * it being set.
     */
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_more, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.tabMenu)
        initInstances(view)
        return view
    }

    /**
     * The header text and image come from MainActivity's static fields, not from the Firebase
     * user, so they show whatever MainActivity last stored.
     */
    private fun initInstances(rootView: View) {
        val auth = FirebaseAuth.getInstance()
        me =auth.currentUser
        val profile = rootView.findViewById<LinearLayout>(R.id.profile)
        val profileName = rootView.findViewById<TextView>(R.id.profileName)
        val profileImage = rootView.findViewById<CircleImageView>(R.id.profileImage)
        recyclerView = rootView.findViewById(R.id.recyclerView)
        profileName.text = MainActivity.username
        val imageUtils = ImageUtils.getInstance()
        imageUtils.setImageWithCache(profileImage, MainActivity.userimage)
        profile.setOnClickListener(this)
        setMoreList()
    }

    /**
     * Builds a new list and a new adapter on every call, so repeated calls replace the rows rather
     * than adding to them. A tutor gets six rows: tutor, premium, classroom, payment, settings and
     * logout. Anyone else gets three: form, settings and logout. The string passed to More is each
     * row's key.
     */
    private fun setMoreList() {
        val formMore = More("form")
        formMore.icon = R.drawable.ic_work_black_24dp
        formMore.title = getString(R.string.tutorRegistration)
        val tutorMore = More("tutor")
        tutorMore.icon = R.drawable.ic_account_circle_black_24dp
        tutorMore.title = getString(R.string.menu_instructor)
        // NumberFormat.getInstance uses the default locale's grouping, so a credit of 12500 shows
        // as "12,500 Credits" under a US locale.
        tutorMore.detail = NumberFormat.getInstance().format(MainActivity.credit) + " Credits"
        val scheduleMore = More("classroom")
        scheduleMore.icon = R.drawable.baseline_schedule_black_24
        scheduleMore.title = getString(R.string.schedule)
        val paymentMore = More("payment")
        paymentMore.icon = R.drawable.ic_local_atm_black_24dp
        paymentMore.title = getString(R.string.payment)
        val settingsMore = More("settings")
        settingsMore.icon = R.drawable.ic_settings_black_24dp
        settingsMore.title = getString(R.string.accountAndSettings)
        val logoutMore = More("logout")
        logoutMore.icon = R.drawable.ic_exit_to_app_black_24dp
        logoutMore.title = getString(R.string.logout)
        logoutMore.detail = "Ver 8.2.3"
        val premiumMore = More("premium")
        premiumMore.icon = R.drawable.baseline_stars_black_24
        premiumMore.title = getString(R.string.premiumInstructor)
        val moreList = ArrayList<More>()

        if (MainActivity.isTutor) {
            moreList.add(tutorMore)
            moreList.add(premiumMore)
            moreList.add(scheduleMore)
            moreList.add(paymentMore)
        } else {
            moreList.add(formMore)
        }
        moreList.add(settingsMore)
        moreList.add(logoutMore)
        val adapter = MoreAdapter()
        adapter.setData(moreList)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = adapter
        // Turning off nested scrolling lets the enclosing scroll container move the list as one
        // piece.
        recyclerView!!.isNestedScrollingEnabled = false
    }

    override fun onClick(v: View) {
        if (v.id == R.id.profile) {
            val intent = Intent(context, ProfileActivity::class.java)
            // Expects a signed-in user when initInstances ran; the uid tells ProfileActivity which
            // profile to open.
            intent.putExtra("uid", me!!.uid)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here picks up changes to MainActivity.isTutor or credit made while the
        // fragment was hidden. On first display this runs after onCreateView has already built the
        // list once.
        setMoreList()
    }

    inner class MoreAdapter : RecyclerView.Adapter<MoreAdapter.ViewHolder>() {
        /**
         * Null until setData is called; getItemCount reports 0 in that case.
         */
        private var dao: List<More>? = null

        fun setData(dao: List<More>) {
            this.dao = dao
        }

        override fun getItemCount(): Int {
            return if (dao == null) 0 else dao!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_more, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.listView.bindModel(dao!![position])
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var listView = MoreListView(itemView)
        }
    }

    companion object {
        const val PAGE_NAME = "more"

        /**
         * Always attaches an empty arguments Bundle; PAGE_NAME above is the fragment's page key.
         */
        fun newInstance(): MoreFragment {
            val fragment = MoreFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
