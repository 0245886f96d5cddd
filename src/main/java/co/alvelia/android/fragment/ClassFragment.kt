/*
 * Shows a paged grid of schedules from Firestore, filtered by status and by the signed-in uid,
 * either as one of the schedule's users or as its tutor. onViewCreated wires the adapter,
 * pull-to-refresh and a scroll listener, and all three lead to loadSchedules, which fetches up to
 * limit documents after lastDoc and appends them to currentScheduleList. The loading flag,
 * lastDoc, reloadCount and the adapter's ending flag together stop duplicate, late or past-the-end
 * queries. The adapter always adds one trailing row: a progress bar while more may come, or a text
 * view once the end is reached.
 */
package co.alvelia.android.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Schedule
import co.alvelia.android.view.ScheduleListView
import co.alvelia.android.view.customView.CustomTextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class ClassFragment : BaseFragment() {

    companion object {
        /**
         * Arguments go in a Bundle so they survive the system recreating the fragment; onCreate
         * reads them back.
         */
        fun newInstance(userView: Boolean, history: Boolean): ClassFragment {
            val fragment = ClassFragment()

            val args = Bundle()
            args.putBoolean("userView", userView)
            args.putBoolean("history", history)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both flags are overwritten from the arguments in onCreate, so these initial values hold only
     * until then.
     */
    private var userView: Boolean = true

    private var history: Boolean = false

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: TutorScheduleAdapter

    /**
     * This is the page size, and also the end test: a page shorter than this means no more
     * documents.
     */
    private val limit: Long = 10
    /**
     * True while a query is in flight; loadSchedules returns early while it is set, so repeated
     * scroll events start at most one query.
     */
    private var loading = false
    /**
     * Stays null until the first page arrives; later pages are appended, and the adapter holds
     * this same list.
     */
    private var currentScheduleList: MutableList<Schedule>? = null
    /**
     * This is the cursor for the next page: the last document of the most recently received page.
     */
    private var lastDoc: DocumentSnapshot? = null
    // Raised by each reload, so a page asked for before it is dropped when it arrives.
    private var reloadCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was built without arguments, so instances must come from
        // newInstance.
        userView = arguments!!.getBoolean("userView")
        history = arguments!!.getBoolean("history")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v: View = inflater.inflate(R.layout.fragment_class, container, false)

        // A fresh layout manager and adapter are built before onViewCreated attaches them, so each
        // new view starts with an empty list.
        initInstances()

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CustomTextView>(R.id.tvEmpty).text = if (userView) getString(R.string.emptyClass) else getString(R.string.emptyClassForTutor)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe spinner is hidden at once; the adapter's trailing loading row shows
                // progress instead.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                reloadData()
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Load the next page when close to the end of the list
                if (visibleItemCount + pastVisibleItems >= totalItemCount - 3) {
                    loadSchedules(lastDoc)
                }
            }
        })

        // The list starts over with the new adapter, also when the view is rebuilt for a retained
        // fragment.
        reloadData()
    }

    /**
     * Initiate variable instances
     */
    private fun initInstances() {
        val isTablet = resources.getBoolean(R.bool.isTablet)
        val c = activity!!
        val orientation = c.resources.configuration.orientation
        var columnCount = 1

        // Portrait gives 1 column on a phone or 2 on a tablet; landscape gives 2 or 3.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = if (isTablet) 2 else 1
        } else {
            columnCount = if (isTablet) 3 else 2
        }

        layoutManager = GridLayoutManager(c, columnCount)
        adapter = TutorScheduleAdapter()
    }

    fun reloadData() {
        // Order matters: clearing loading lets the new first query start even if an old one is
        // still in flight. Raising reloadCount makes that old reply be ignored. Clearing the
        // adapter resets ending, so the fetch is not blocked.
        loading = false
        reloadCount++
        currentScheduleList = null
        adapter.clearScheduleList()
        loadSchedules(null)
    }

    private fun loadSchedules(last: DocumentSnapshot?) {
        if (loading) return
        if (adapter.ending) return

        loading = true

        // History shows completed schedules newest first; otherwise pending ones oldest first.
        val status = if (history) "success" else "waiting"
        val direction = if (history) Query.Direction.DESCENDING else Query.Direction.ASCENDING

        var query = firestore
                .collection("schedules")
                .whereEqualTo("status", status)
                .orderBy("startDate", direction)

        query = if (userView) query.whereArrayContains("userIds", MainActivity.uid) else query.whereEqualTo("tutor.uid", MainActivity.uid)

        // startAfter continues the startDate ordering just past the previous page's last document;
        // null means the first page.
        if (last != null) query = query.startAfter(last)
        query = query.limit(limit)

        // Captured so the callback can tell whether a reload happened while this query ran.
        val count = reloadCount
        query.get()
                .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                    override fun onComplete(task: Task<QuerySnapshot>) {
                        // The result can arrive after the fragment is detached, or after a reload
                        // asked for a fresh first page; nothing is touched then.
                        if (activity == null || count != reloadCount) return

                        if (!task.isSuccessful) {
                            // Clearing loading on failure lets a later scroll or refresh retry the
                            // query.
                            loading = false
                            Contextor.showOKDialog(activity!!, task.exception!!.localizedMessage)
                            return
                        }

                        val snapshot = task.result

                        if (snapshot != null) {

                            // The empty text is hidden on every reply and shown again only when no
                            // schedule rows exist.
                            view?.findViewById<CustomTextView>(R.id.tvEmpty)?.visibility = View.GONE

                            if (snapshot.isEmpty) {
                                loading = false
                                // An empty page can arrive when the previous page was exactly
                                // limit long; for example, 20 schedules make the third query
                                // return nothing.
                                adapter.showEnding()

                                // An item count of 1 means only the indicator row exists, so
                                // nothing was loaded at all.
                                if (adapter.itemCount == 1) {
                                    view?.findViewById<CustomTextView>(R.id.tvEmpty)?.visibility = View.VISIBLE
                                }

                                return
                            }

                            val scheduleList = arrayListOf<Schedule>()
                            for (document in snapshot.documents) {
                                val schedule = document.toObject(Schedule::class.java)!!
                                // The document id is copied onto each model as its id.
                                schedule.id = document.id
                                scheduleList.add(schedule)
                            }

                            // This document becomes the startAfter cursor for the next
                            // loadSchedules call from the scroll listener.
                            lastDoc = snapshot.documents[snapshot.size() - 1]

                            if (currentScheduleList == null) currentScheduleList = arrayListOf()
                            // New items are appended at the end. The adapter receives the same
                            // list, and notifyDataSetChanged redraws every row.
                            currentScheduleList!!.addAll(currentScheduleList!!.size, scheduleList)
                            adapter.scheduleList = currentScheduleList
                            adapter.notifyDataSetChanged()
                            loading = false

                            // For example, 7 results out of a limit of 10 shows the ending row
                            // without spending another query.
                            if (snapshot.size() < limit) {
                                adapter.showEnding()
                            }
                        }
                    }
                })

    }

    /**
     * Renders the schedules plus one trailing status row. Its ending flag is read by loadSchedules
     * to stop fetching.
     */
    internal inner class TutorScheduleAdapter : RecyclerView.Adapter<TutorScheduleAdapter.ViewHolder>() {

        private val TYPE_SCHEDULE = 1
        private val TYPE_LOADING = 2
        private val TYPE_ENDING = 3

        var scheduleList: List<Schedule>? = null
        var ending: Boolean = false

        fun showEnding() {
            ending = true
            notifyDataSetChanged()
        }

        fun clearScheduleList() {
            ending = false
            scheduleList = null
            notifyDataSetChanged()
        }

        // One extra row at the end for the loading or ending indicator
        override fun getItemCount(): Int {
            // For example, 10 schedules give 11 rows, and row 10 is the indicator; with no list,
            // only the indicator shows.
            return if (scheduleList == null) 1 else scheduleList!!.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            // Only the last position is the indicator, and which kind depends on ending.
            return if (position == itemCount - 1) {
                if (ending) TYPE_ENDING else TYPE_LOADING
            } else {
                TYPE_SCHEDULE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var v: View

            if (viewType == TYPE_SCHEDULE) {

                // History rows use their own layout.
                val layout = if (history) R.layout.list_schedule_history else R.layout.list_schedule
                v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                return ViewHolder(v, viewType)

            } else if (viewType == TYPE_LOADING) {

                v = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal)
                v.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // These padding values are in pixels.
                v.setPadding(24, 0, 24, 0)
                v.isIndeterminate = true

                return ViewHolder(v, viewType)

            } else {

                v = TextView(parent.context)

                return ViewHolder(v, viewType)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder.itemViewType == TYPE_SCHEDULE) {
                // Only schedule rows bind data; their positions are always below the list size
                // because the indicator takes the last position.
                holder.listView.bindModel(scheduleList!![position], userView, history)
            }
        }

        /**
         * Only the field that matches viewType is set; reading another one throws, because the
         * fields are lateinit.
         */
        internal inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: ScheduleListView
            internal lateinit var progressBar: ProgressBar
            internal lateinit var textView: TextView

            init {

                if (viewType == TYPE_SCHEDULE) {
                    listView = ScheduleListView(itemView)
                } else if (viewType == TYPE_LOADING) {
                    progressBar = itemView as ProgressBar
                } else if (viewType == TYPE_ENDING) {
                    textView = itemView as  TextView
                }
            }
        }
    }
}
