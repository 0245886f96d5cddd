/*
 * Shows the signed-in user's notification log as a paged, endlessly scrolling list. loadNoti calls
 * the "content" Firebase callable, asking for the page after the last notification received. Each
 * non-empty page is appended to the shared notifications list and pushed to the adapter. The
 * adapter always adds one footer row: a progress bar while more may come, or an ending row once a
 * page comes back short or empty. The loading flag and the adapter's ending flag gate every fetch,
 * and swipe-to-refresh clears both and starts again from the first page.
 */
package co.alvelia.android.fragment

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
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Notification
import co.alvelia.android.model.NotificationData
import co.alvelia.android.model.Response
import co.alvelia.android.view.NotificationListView

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

class NotificationFragment : BaseFragment() {
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: NotificationAdapter? = null
    private var tvEmpty: TextView? = null
    /**
     * Paging cursor: the final notification of the most recent non-empty page, or null before any
     * page has arrived.
     */
    private var lastNoti: Notification? = null
    /**
     * True while a request is in flight, so the scroll listener, which fires on every scroll step,
     * does not request the same page twice.
     */
    private var loading = false
    /**
     * Every page received since the last reload, in arrival order; null until the first non-empty
     * page.
     */
    private var notifications: MutableList<Notification>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_notification, container, false)
        initInstances(view)
        return view
    }

    private fun initInstances(rootView: View) {
        tvEmpty = rootView.findViewById(R.id.tvEmpty)
        recyclerView = rootView.findViewById(R.id.recyclerView)
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefreshlayout)
        layoutManager = LinearLayoutManager(activity)
        adapter = NotificationAdapter()
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.adapter = adapter
        recyclerView!!.isNestedScrollingEnabled = false
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The next page is asked for once the trailing row comes into view.
                if (layoutManager!!.findLastVisibleItemPosition() >= adapter!!.itemCount - 1) loadNoti(lastNoti)
            }
        })
        swipeRefreshLayout!!.setOnRefreshListener {
            // The swipe spinner is hidden at once, and the footer progress row shows the fetch
            // instead.
            swipeRefreshLayout!!.isRefreshing = false
            reloadNotifications()
        }
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Notification"
        loadNoti(null)
    }

    /**
     * Clearing loading lets a refresh start even while an older request is pending. clearList
     * resets ending, so a list that had reached its end can load again. Passing null asks for the
     * first page.
     */
    private fun reloadNotifications() {
        loading = false
        notifications = null
        adapter!!.clearList()
        loadNoti(null)
    }

    private fun loadNoti(last: Notification?) {
        if (!loading) {
            if (!adapter!!.ending) {
                loading = true
                val data: MutableMap<String, Any> = HashMap()
                data["userId"] = MainActivity.uid!!
                // Both cursor fields come from the last notification received; empty strings ask
                // for the newest page.
                data["lastDocTimestamp"] = if (last != null) last.timestampCreate!! else ""
                data["lastDocAction"] = if (last != null) last.action!! else ""
                data["queue"] = "getNotificationLog"
                FirebaseFunctions.getInstance().getHttpsCallable("content")
                        .call(data)
                        .continueWith(object : Continuation<HttpsCallableResult, Boolean> {
                            override fun then(task: Task<HttpsCallableResult>): Boolean {
                                // Failures only show a toast and return, leaving the list
                                // unchanged.
                                if (!task.isSuccessful) {
                                    Contextor.getInstance().showToast(task.exception!!.localizedMessage!!)
                                    return false
                                }
                                val res = Response(task.result!!.data!!)
                                if (!res.success) {
                                    Contextor.getInstance().showToast(res.error!!.message!!)
                                    return false
                                }
                                val notiData = NotificationData(res.data!!)
                                val newList = notiData.list
                                // An empty page marks the end of the list. On the first page this
                                // leaves itemCount at 1, so the footer shows the "not found"
                                // message.
                                if (newList!!.size == 0) {
                                    loading = false
                                    adapter!!.showEnding()
                                    return false
                                }
                                lastNoti = newList[newList.size - 1]
                                if (notifications == null) notifications = ArrayList()
                                // Inserting at the current size appends the new page after the
                                // pages already held.
                                notifications!!.addAll(notifications!!.size, newList)
                                adapter!!.setList(notifications)
                                adapter!!.notifyDataSetChanged()
                                loading = false
                                // A page shorter than 8 is taken as the last one. For example, 20
                                // notifications arriving as 8, 8 and 4 end after the third call;
                                // 16 arriving as 8 and 8 need a third, empty response to end.
                                if (newList.size < 8) adapter!!.showEnding()
                                return true
                            }
                        })
            }
        }
    }

    private inner class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
        /**
         * View types: a notification row, plus the footer row shown as either loading or ending.
         */
        private val TYPE_NOTI = 1
        private val TYPE_LOADING = 2
        private val TYPE_ENDING = 3
        /**
         * Set by showEnding and cleared by clearList; loadNoti requests nothing while it is true.
         */
        var ending = false
        var notiList: List<Notification>? = null
        fun setList(notiList: List<Notification>?) {
            this.notiList = notiList
        }

        fun showEnding() {
            ending = true
            notifyDataSetChanged()
        }

        fun clearList() {
            ending = false
            notiList = null
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // One footer row is always counted, so 10 notifications give 11 rows and an empty list
            // gives 1.
            return if (notiList == null) 1 else 1 + notiList!!.size
        }

        override fun getItemViewType(position: Int): Int {
            // Only the last position is the footer: with 10 notifications, position 10 is the
            // loading row, or the ending row once ending is set.
            return if (position == itemCount - 1) if (ending) TYPE_ENDING else TYPE_LOADING else TYPE_NOTI
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if (viewType == TYPE_NOTI) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_notification, parent, false)
                ViewHolder(view, viewType)
            } else if (viewType == TYPE_LOADING) {
                // The loading footer is an indeterminate horizontal progress bar built in code,
                // not inflated.
                val view = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal)
                view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                view.setPadding(24, 0, 24, 0)
                view.isIndeterminate = true
                ViewHolder(view, viewType)
            } else {
                val view = TextView(parent.context)
                // The message is only filled in when the footer is the sole row. Below a non-empty
                // list, the ending footer is a blank TextView.
                if (itemCount == 1) {
                    view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    view.gravity = Gravity.CENTER
                    view.textSize = 21f
                    view.text = getString(R.string.notifications_not_found)
                }
                ViewHolder(view, viewType)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Footer rows carry no data, so only notification rows are bound.
            if (holder.itemViewType == TYPE_NOTI) {
                // Reads the fragment's notifications list, the same list that setList stored in
                // notiList.
                holder.listView.bindModel(notifications!![position])
            }
        }

        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: NotificationListView
            internal lateinit var progressBar: ProgressBar
            internal lateinit var textView: TextView

            /**
             * Only the field matching the view type is initialised; reading either of the others
             * throws UninitializedPropertyAccessException.
             */
            init {
                if (viewType == TYPE_NOTI) {
                    listView = NotificationListView(itemView)
                } else if (viewType == TYPE_LOADING) {
                    progressBar = itemView as ProgressBar
                } else if (viewType == TYPE_ENDING) {
                    textView = itemView as TextView
                }
            }
        }
    }

    companion object {
        val PAGE_NAME = "notification"

        /**
         * Always attaches an empty arguments Bundle.
         */
        fun newInstance(): NotificationFragment {
            val fragment = NotificationFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
