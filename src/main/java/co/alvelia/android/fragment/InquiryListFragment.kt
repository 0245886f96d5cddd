/*
 * Shows a paged list of inquiries fetched from the "inquiry" Firebase callable function, with
 * pull-to-refresh and loading on scroll. onViewCreated wires the RecyclerView, the refresh and
 * scroll listeners, then calls loadData, which appends each returned page to currentInquiryList
 * and hands that list to ListAdapter. The adapter always adds one footer row, either a progress
 * bar or an ending message. The loading and ending flags gate loadData, and reloadData resets them
 * and swaps in a new list so late pages are discarded. The appliedJob argument picks the server
 * queue and hides the create button, whose successful form result triggers a reload.
 */
package co.alvelia.android.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.alvelia.android.R
import co.alvelia.android.activity.Inquiry.InquiryFormActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Inquiry
import co.alvelia.android.model.InquiryData
import co.alvelia.android.model.Response
import co.alvelia.android.view.InquiryListView

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

class InquiryListFragment : BaseFragment(), View.OnClickListener {
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: ListAdapter? = null
    /**
     * True while a request is in flight, so repeated scroll events start at most one call.
     */
    private var loading: Boolean = false
    /**
     * Set once a page comes back empty or the whole list is shorter than limit; loadData then does
     * nothing until reloadData clears it.
     */
    private var ending: Boolean = false
    /**
     * Cursor for the next page; its id is sent as lastInquiryId.
     */
    private var lastInquiry: Inquiry? = null
    private var currentInquiryList: ArrayList<Inquiry> = arrayListOf()
    /**
     * Page size sent to the function, and also the threshold the total list size is checked
     * against after each page.
     */
    private val limit = 12
    // Kept in the arguments so a restored fragment keeps its mode.
    private val appliedJob get() = arguments?.getBoolean("appliedJob") ?: false
    private val showToolbar get() = arguments?.getBoolean("showToolbar") ?: false
    /**
     * Sent as the subject filter on every request; a new value only affects pages fetched after it
     * is set, so earlier rows stay unless reloadData runs.
     */
    var subject = ""

    companion object {
        fun newInstance(appliedJob: Boolean = false, showToolbar: Boolean = false): InquiryListFragment {
            val fragment = InquiryListFragment()
            // Both flags go into the arguments bundle, which the appliedJob and showToolbar
            // getters read back.
            fragment.arguments = Bundle().apply { putBoolean("appliedJob", appliedJob); putBoolean("showToolbar", showToolbar) }
            return fragment
        }

        const val PAGE_NAME = "inquiry"

        /**
         * Matched in onActivityResult to recognise the return from InquiryFormActivity.
         */
        const val REQUEST_CREATE_INQUIRY = 11111
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_inquiry_list, container, false)
            .apply {
                // bind interface
                initInstances(this)
            }
        return view
    }

    /**
     * Called from onCreateView so both objects exist before onViewCreated attaches them to the
     * RecyclerView.
     */
    private fun initInstances(rootView: View) {
        layoutManager = LinearLayoutManager(activity)
        adapter = ListAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // In applied-job mode no create button is offered; otherwise this fragment handles its
        // click in onClick.
        if (appliedJob) {
            requireView().findViewById<FloatingActionButton>(R.id.fabCreate).visibility = View.GONE
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.fabCreate)
                .setOnClickListener(this)
        }

        // toolbar handling
        requireView().findViewById<AppBarLayout>(R.id.wrapperToolbar).visibility =
            if (showToolbar) View.VISIBLE else View.GONE
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            title = getString(R.string.inquiryHeader)
        }

        // setup recycler view
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = this@InquiryListFragment.layoutManager
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@InquiryListFragment.adapter
        }

        // setup pull refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is hidden at once; after clearList the adapter's footer row is a
                // progress bar, which shows the reload instead.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                reloadData()
            }
        })

        // setup loader
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager!!.childCount
                val totalItemCount = layoutManager!!.itemCount
                val pastVisibleItems = layoutManager!!.findFirstVisibleItemPosition()

                // Fires near the bottom: with 12 inquiries plus the footer, total is 13, and 5
                // visible rows starting at position 6 give 11 >= 10. It fires on every scroll
                // event there, and loadData returns early while loading or ending.
                if (visibleItemCount + pastVisibleItems >= totalItemCount - 3) {
                    //bottom of list!
                    loadData(lastInquiry)
                }
            }
        })

        // Load posts
        loadData()
    }

    /**
     * Inner classes
     */
    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        /**
         * Adapter-side copy of the end state; it only decides whether the footer is the ending
         * text or the progress bar.
         */
        var ending = false
        private var itemList: List<Inquiry>? = null
        private val TYPE_POST = 1
        private val TYPE_LOADING = 2
        private val TYPE_ENDING = 3

        /**
         * Keeps the reference without notifying; loadData calls notifyDataSetChanged itself after
         * this.
         */
        fun setList(itemList: List<Inquiry>) {
            this.itemList = itemList
        }

        fun showEnding() {
            this.ending = true
            this.notifyDataSetChanged()
        }

        fun clearList() {
            this.ending = false
            this.itemList = null
            this.notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // One extra row for the footer, so a null list still shows a single footer row.
            return itemList?.size?.plus(1) ?: 1
        }

        /**
         * The last position is the footer: with 12 inquiries, positions 0 to 11 are posts and 12
         * is the footer.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == itemCount - 1) {
                if (ending)
                    TYPE_ENDING
                else
                    TYPE_LOADING
            } else {
                TYPE_POST
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View
            if (viewType == TYPE_POST) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.list_inquiry, parent, false);
                return ViewHolder(v, viewType)
            } else if (viewType == TYPE_LOADING) {
                v = ProgressBar(
                    parent.context,
                    null,
                    android.R.attr.progressBarStyleHorizontal
                ).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(24, 0, 24, 0)
                    isIndeterminate = true
                }
            } else {
                v = TextView(parent.context).apply {
                    // itemCount of 1 means no inquiries, so the footer fills the screen with the
                    // not-found message; onBindViewHolder sets the same fields again on every
                    // bind.
                    if (itemCount == 1) {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        gravity = Gravity.CENTER
                        textSize = 21f
                        text = getString(R.string.instructor_applied_job_not_found)
                    }
                }
            }
            return ViewHolder(v, viewType)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder.itemViewType == TYPE_POST) {
                holder.listView.initView(InquiryListView.ContentType.INQUIRY_LIST)
                // Post rows exist only when itemList is set, since a null list yields just the
                // footer row.
                holder.listView.bindModel(itemList!![position])
            } else if (holder.itemViewType == TYPE_ENDING) {
                // A recycled footer keeps the text and size it was made with, so both follow
                // whether this list found anything.
                (holder.itemView as TextView).apply {
                    gravity = Gravity.CENTER
                    textSize = 21f
                    // Full-height not-found message when the list is empty; otherwise an empty
                    // wrap-content footer after the last inquiry.
                    text = if (itemCount == 1) getString(R.string.instructor_applied_job_not_found) else ""
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        if (itemCount == 1) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT)
                }
            }
        }

        /**
         * viewType picks which reference init sets; only the matching lateinit is initialised, so
         * reading listView or progressBar on another row type throws.
         */
        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: InquiryListView
            internal lateinit var progressBar: ProgressBar
            private var textView: TextView? = null

            init {
                if (viewType == TYPE_POST) {
                    listView = InquiryListView(itemView)
                } else if (viewType == TYPE_LOADING){
                    progressBar = itemView as ProgressBar
                } else if (viewType == TYPE_ENDING){
                    textView = itemView as TextView
                }
            }
        }
    }

    /**
     * Fetches one page after last, or the first page when last is null; results arrive
     * asynchronously in the continuation below.
     */
    fun loadData(last: Inquiry? = null) {
        if (loading || ending) {
            return
        }

        loading = true
        val params: MutableMap<String, Any?> = HashMap()
        params["userId"] = MainActivity.uid
        // An empty id asks for the first page; a non-null last must carry an id or the !! throws.
        params["lastInquiryId"] = if (last === null) "" else last.id!!
        params["apiVersion"] = 2
        params["subject"] = subject
        params["limit"] = limit
        // The same callable serves two server operations, chosen by the fragment's mode.
        params["queue"] = if (appliedJob) "getAppliedList" else "getInquiryList"
        // The list this page belongs to; reloadData replaces it.
        val list = currentInquiryList

        // continueWith without an executor runs the continuation on the main thread, so it can
        // touch the adapter and views directly.
        FirebaseFunctions.getInstance()
            .getHttpsCallable("inquiry")
            .call(params)
            .continueWith(object : Continuation<HttpsCallableResult, Boolean> {
                override fun then(task: Task<HttpsCallableResult>): Boolean {
                    // A page asked for before a reload is dropped, and leaves the reload's flag.
                    if (list !== currentInquiryList) return false
                    // Cleared only after the request is known to be current, so a failure also
                    // lets a later scroll retry.
                    loading = false
                    if (!task.isSuccessful) {
                        Contextor.getInstance().showToast(task.exception!!.localizedMessage!!)
                        return false
                    }

                    val response = Response(task.result!!.data!!)
                    if (!response.success) {
                        Contextor.getInstance().showToast(response.error!!.message!!)
                        return false
                    }

                    val newData = InquiryData(response.data!!)
                    // An empty page means the server has nothing more; the footer switches to the
                    // ending row.
                    if (newData.list!!.isEmpty()) {
                        // Not more new post
                        this@InquiryListFragment.ending = true
                        this@InquiryListFragment.adapter!!.showEnding()
                        return false
                    }

                    // Appended in place; the adapter holds this same list object, so setList keeps
                    // the reference and the notify redraws all rows.
                    this@InquiryListFragment.currentInquiryList.addAll(this@InquiryListFragment.currentInquiryList.size, newData.list!!)
                    this@InquiryListFragment.adapter!!.setList(currentInquiryList)
                    this@InquiryListFragment.adapter!!.notifyDataSetChanged()
                    // The last row of the combined list becomes the cursor for the next request.
                    this@InquiryListFragment.lastInquiry = this@InquiryListFragment.currentInquiryList[this@InquiryListFragment.currentInquiryList.size - 1]

                    // Compares the total size, not the page size: a first page of 5 gives 5 < 12
                    // and ends, while 12 then 3 gives 15 and waits for an empty page to end.
                    if (currentInquiryList.size < limit) {
                        // Fetch limit not reached, end of data
                        ending = true
                        this@InquiryListFragment.adapter!!.showEnding()
                    }

                    return true
                }
            })
    }

    /**
     * Flags are reset before loadData, or its guard would return early; the new list object makes
     * any pending continuation fail its identity check and return without touching state.
     */
    fun reloadData() {
        loading = false
        ending = false
        lastInquiry = null
        currentInquiryList = arrayListOf()
        adapter!!.clearList()
        loadData()
    }

    override fun onClick(v: View?) {
        when(v) {
            // Compared by equality against the current create button; other views fall through
            // with no action.
            requireView().findViewById<FloatingActionButton>(R.id.fabCreate) -> {
                val intent = Intent(activity, InquiryFormActivity::class.java)
                startActivityForResult(intent, REQUEST_CREATE_INQUIRY)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CREATE_INQUIRY -> {
                // A cancelled or failed form leaves the current list unchanged.
                if (RESULT_OK != resultCode) {
                    return
                }

                onCreateInquirySuccess()
            }
        }
    }

    /**
     * Restarts paging from the first page so the newly created inquiry is fetched with the rest.
     */
    private fun onCreateInquirySuccess() {
        reloadData()
    }
}
