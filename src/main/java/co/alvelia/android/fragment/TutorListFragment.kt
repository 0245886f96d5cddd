/*
 * Shows a grid of tutors for one subject and lets the user pull to refresh it. onCreateView builds
 * the layout manager and adapter first, then onViewCreated attaches them to the list and starts
 * the first load, so initInstances must run before any load. Each load clears the adapter, shows
 * the progress bar and sends the filter to a server function. When the reply arrives, the spinners
 * are hidden, and the fragment either shows an error dialog or gives the tutors to the adapter and
 * sets the empty message.
 */
package co.alvelia.android.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.model.Tutor
import co.alvelia.android.model.TutorData
import co.alvelia.android.view.TutorListView
import co.alvelia.android.view.customView.CustomTextView

class TutorListFragment : BaseFragment() {
    private lateinit var adapter: TutorAdapter
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Sent with each request and passed to every row; a new value only takes effect on the next
     * reloadData.
     */
    var subject = "english"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tutor_list, container, false)

        initInstances()

        return view
    }

    private fun initInstances() {
        val isTablet = resources.getBoolean(R.bool.isTablet)

        // The fragment must be attached to an activity here, or the non-null assertion throws.
        activity!!.run {
            val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            // Columns depend on form factor and orientation: portrait phone 2, portrait tablet 3,
            // landscape phone 3, landscape tablet 4.
            val spanCount = if (isPortrait) {
                if (isTablet) 3 else 2
            } else {
                if (isTablet) 4 else 3
            }

            layoutManager = GridLayoutManager(this, spanCount)
            adapter = TutorAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = this@TutorListFragment.layoutManager
            adapter = this@TutorListFragment.adapter
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            reloadData()
        }

        // Runs on every view creation, so returning to this fragment's view fetches the list
        // again.
        reloadData()
    }

    fun reloadData() {
        // Emptying the grid first keeps the old tutors from showing under the progress bar while
        // the request runs.
        adapter.clearList()
        loadTutorList()
    }

    private fun loadTutorList() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvEmpty).visibility = View.GONE

        // Filter values are read when each load starts, so filter changes apply on the next load.
        val filter = MainFragment.filter

        val fields = hashMapOf<String, Any?>()

        fields["userId"] = MainActivity.uid
        fields["subject"] = subject

        fields["filterLocation"] = filter.filterLocation
        fields["country"] = filter.country
        fields["state"] = filter.state
        fields["gender"] = filter.gender
        fields["sortBy"] = filter.sortBy

        // The "queue" entry names the operation this call to the "server" function asks for.
        fields["queue"] = "getTutorList"

        Contextor.callFunctions("server", fields).addOnCompleteListener { task ->
            // The view may be gone by the time the reply arrives; nothing is shown then.
            view ?: return@addOnCompleteListener
            activity?.run {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                // A failed call and a reply with success false are handled separately; each shows
                // a dialog and leaves the grid empty.
                if (!task.isSuccessful) {
                    Contextor.showOKDialog(this, task.exception!!.localizedMessage)
                    return@addOnCompleteListener
                }

                val response = Response(task.result!!.data!!)
                if (!response.success) {
                    Contextor.showOKDialog(context!!, response.error!!.message!!)
                    return@addOnCompleteListener
                }

                val tutorList = TutorData(response.data!!).list!!

                // setData does not notify the list itself, so the following notifyDataSetChanged
                // is what redraws the grid.
                adapter.setData(tutorList, subject)
                adapter.notifyDataSetChanged()

                requireView().findViewById<CustomTextView>(R.id.tvEmpty)?.let {
                    // The empty message appears only after a successful reply with zero tutors.
                    it.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
            }
        }
    }

    override fun onDestroyView() {
        // Detaching the adapter unregisters the RecyclerView from it, so the adapter kept in this
        // fragment does not hold the old view.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
        super.onDestroyView()
    }

    class TutorAdapter : RecyclerView.Adapter<TutorAdapter.ViewHolder>() {
        private var tutors: List<Tutor>? = null
        private var subject: String? = null

        /**
         * Replaces the whole list and subject; callers must notify the adapter afterwards.
         */
        fun setData(dao: List<Tutor>, subject: String? = null) {
            this.tutors = dao
            this.subject = subject
        }

        fun clearList() {
            // A null list makes getItemCount return 0, which empties the grid.
            tutors = null
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return tutors?.count() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val mView = LayoutInflater.from(parent.context).inflate(R.layout.list_tutor, parent, false)
            return ViewHolder(mView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows are bound only for positions below getItemCount, which is 0 while the list is
            // null.
            holder.listView.bindModel(tutors!![position], subject)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var listView = TutorListView(itemView)
        }
    }

    companion object {
        const val PAGE_NAME = "tutorList"

        fun newInstance(): TutorListFragment {
            return TutorListFragment()
        }
    }
}
