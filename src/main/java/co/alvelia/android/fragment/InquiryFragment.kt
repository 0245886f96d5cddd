/*
 * Shows one inquiry as a grid of rows: status, detail, an applicants header and one row per
 * applicant, with an action button whose use depends on whether the current user owns the inquiry.
 * Data comes from the arguments built by newInstance and is refreshed by loadData, which calls the
 * "inquiry" cloud function with the "getInquiryDetail" queue and then updates the button
 * (initView), the host listener and the adapter. Choosing a tutor, unlocking a profile and
 * deleting or closing all call the same function with other queue names. On success they reload
 * the inquiry or finish the activity, and any failure is shown in an OK dialog.
 */
package co.alvelia.android.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Inquiry
import co.alvelia.android.model.InquiryData
import co.alvelia.android.model.Response
import co.alvelia.android.view.InquiryListView
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.android.synthetic.main.fragment_inquiry_detail.view.*

class InquiryFragment : BaseFragment(), InquiryListView.Listener {

    // Starts as the optional inquiry from the arguments and is replaced after each successful
    // load; initView, clickOption and openStudentProfile all read this field.
    var inquiryData: Inquiry? = null
    // Must come from the "id" argument, because every server call sends it and reading this
    // lateinit before it is set throws.
    lateinit var inquiryId: String

    lateinit var adapter : InquiryDetailAdapter
    lateinit var layoutManager : GridLayoutManager
    // Set in onAttach only when the host implements InquiryFragmentListener; otherwise the safe
    // calls skip every notification.
    var listener : InquiryFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // The double bang makes the "id" argument required whenever arguments exist.
            inquiryId = bundle.getString("id")!!
            inquiryData = bundle.getParcelable("inquiry")
        }
    }

    // Picks columns from device type and orientation, for example 1 on a portrait phone and 3 on a
    // landscape tablet.
    fun initInstances(rootView: View) {
        val isTablet = resources.getBoolean(R.bool.isTablet)
        val orientation = activity!!.resources.configuration.orientation
        val columnCount : Int = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isTablet) 2 else 1
        } else {
            // landscape
            if (isTablet) 3 else 2
        }
        // No span size lookup is set, so each row takes one cell; with 2 columns the status and
        // detail rows sit side by side.
        layoutManager = GridLayoutManager(activity, columnCount)
        adapter = InquiryDetailAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_inquiry_detail, container, false)
        // init instance
        initInstances(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // adapter and layoutManager were created in onCreateView, which runs before this, so the
        // lateinit fields are ready.
        requireView().recyclerView.adapter = adapter
        requireView().recyclerView.layoutManager = layoutManager
        requireView().recyclerView.setHasFixedSize(true)

        // Cached arguments let the button appear at once; loadData still runs every time and calls
        // initView again with the server copy.
        if (inquiryData != null) {
            initView()
        }
        loadData()
    }

    private fun initView() {
        val inquiry = inquiryData!!
        // A deleted inquiry only shows a dialog that closes the host activity, and the return
        // skips the option and button setup.
        if (inquiry.delete) {
            Contextor.showOKDialog(context!!, "Job has been deleted!") { _, _ ->
                activity?.finish()
            }
            return
        }

        // Owners of an inquiry marked success or close lose the option menu through the host.
        if (inquiry.owner && (inquiry.success || inquiry.close)) {
            listener?.hideOption()
        }

        // Having a user means the profile is unlocked. Example: no user and status "approved"
        // shows the unlock label in deep orange, enabled, and a click asks for confirmation. No
        // user and any other status leaves the button disabled.
        val isEnableApply = (inquiry.user != null)
        val showButton = (inquiry.status == "approved")
        // Owners skip the button setup completely.
        if (!inquiry.owner) {
            requireView().btnAction.text = getString(if (isEnableApply) R.string.openStudentProfile else R.string.unlockProfile)
            ViewCompat.setBackgroundTintList(requireView().btnAction, ContextCompat.getColorStateList(context!!, if (isEnableApply) R.color.colorAccent else R.color.quantum_deeporange))
            requireView().btnAction.visibility = View.VISIBLE
            requireView().btnAction.isEnabled = isEnableApply || showButton
            requireView().btnAction.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isEnableApply) {
                        openStudentProfile()
                    } else {
                        Contextor.showOKCancelDialog(context!!, getString(R.string.confirmApplyJob), { _, _ ->
                            unlockStudentProfile()
                        })
                    }
                }
            })
        }
    }

    // Clearing first nulls the adapter's inquiry, so the list shows the single loading row until
    // the response arrives.
    private fun reloadData() {
        adapter.clearList()
        loadData()
    }

    // Runs the detail request. A failed task or a response whose success flag is false shows a
    // dialog and leaves the current data in place.
    private fun loadData() {
        val data = HashMap<String, Any?>()
        data["userId"] = MainActivity.uid
        data["inquiryId"] = inquiryId
        data["apiVersion"] = 2
        data["queue"] = "getInquiryDetail"
        Contextor.callFunctions("inquiry", data).addOnCompleteListener {
            hideLoading()
            if (!it.isSuccessful) {
                Contextor.showOKDialog(context!!, it.exception!!.localizedMessage)
                return@addOnCompleteListener
            }
            val res = Response(it.result!!.data!!)
            if (!res.success) {
                Contextor.showOKDialog(context!!, res.error!!.message!!)
                return@addOnCompleteListener
            }
            // Parses the payload, stores it, tells the host, reapplies the button state and hands
            // the inquiry to the adapter, which redraws because setData does not notify.
            val data = InquiryData(res.data!!)
            inquiryData = data.inquiry!!
            listener?.onLoaded(inquiryData!!)

            initView()

            adapter.setData(inquiryData!!)
            adapter.notifyDataSetChanged()
        }
    }

    // listener
    override fun onChooseTutor(tutorId: String) {
        // Called by applicant rows, because onBindViewHolder passes this fragment to their
        // InquiryListView. It sends the "chooseTeacher" queue and reloads on success.
        val data = HashMap<String, Any?>()
        data["userId"] = MainActivity.uid
        data["tutorId"] = tutorId
        data["inquiryId"] = inquiryId
        data["queue"] = "chooseTeacher"
        showLoading()
        Contextor.callFunctions("inquiry", data).addOnCompleteListener {
            hideLoading()
            if (!it.isSuccessful) {
                Contextor.showOKDialog(context!!, it.exception!!.localizedMessage)
                return@addOnCompleteListener
            }
            val res = Response(it.result!!.data!!)
            if (!res.success) {
                Contextor.showOKDialog(context!!, res.error!!.message!!)
                return@addOnCompleteListener
            }
            reloadData()
        }
    }

    // Reached only when the button's isEnableApply was true, so the inquiry's user and uid are
    // expected to be present.
    fun openStudentProfile() {
        val intent = Intent(activity, ProfileActivity::class.java)
        intent.putExtra("uid", inquiryData!!.user!!.uid!!)
        startActivity(intent)
    }

    // Sends the "applyToTeach" queue straight through FirebaseFunctions. The reload afterwards
    // lets initView rebuild the button from whatever the server now returns.
    fun unlockStudentProfile() {
        val data = HashMap<String, Any?>()
        data["userId"] = MainActivity.uid
        data["inquiryId"] = inquiryId
        data["queue"] = "applyToTeach"
        showLoading()
        // A continueWith without an executor runs on the main thread, so the dialogs and the
        // reload can touch views. The Boolean result is true only on success.
        FirebaseFunctions.getInstance().getHttpsCallable("inquiry").call(data).continueWith {
            hideLoading()
            if (!it.isSuccessful) {
                Contextor.showOKDialog(context!!, it.exception!!.localizedMessage)
                return@continueWith false
            }

            val res = Response(it.result!!.data!!)
            if (!res.success) {
                Contextor.showOKDialog(context!!, res.error!!.message!!)
                return@continueWith false
            }

            reloadData()
            return@continueWith true
        }
    }

    // Does nothing until an inquiry is known. It shows a one-item list whose label is "delete" for
    // an owner with null or empty applicants, "close" for an owner with applicants, and "report"
    // for everyone else.
    fun clickOption() {
        val inquiry = inquiryData ?: return

        val isEmpty = inquiry.applicants?.isEmpty() ?: true
        val label = if (inquiry.owner) getString(if (isEmpty) R.string.delete else R.string.close) else getString(R.string.report)
        Contextor.showListDialog(context!!, null, arrayOf<CharSequence>(label)) { _, which: Int ->
            when (which) {
                0 -> {
                    // Ownership is read again when the item is clicked, while isEmpty was captured
                    // when the dialog was built.
                    if (inquiryData!!.owner) {
                        Contextor.showOKCancelDialog(context!!, "Are you sure you want to ${if (isEmpty) "delete" else "close"}?", { _, _ ->
                            deleteOrCloseInquiry()
                        })
                    } else {
                        reportInquiry()
                    }
                }
            }
        }
    }

    // Opens MainActivity's shared message dialog under the inquiry-report title.
    fun reportInquiry() {
        val data = hashMapOf<String, String>()
        data["imageUrl"] = ""
        data["name"] = ""
        data["uid"] = ""
        MainActivity.dialogMessage(context!!, data, context!!.getString(R.string.titleInquiryReportDialog))
    }

    // Sends the "removeOrCloseInquiry" queue and, on success, finishes the host activity instead
    // of reloading.
    fun deleteOrCloseInquiry() {
        val data = HashMap<String, Any?>()
        data["userId"] = MainActivity.uid
        data["inquiryId"] = inquiryId
        data["queue"] = "removeOrCloseInquiry"
        showLoading()
        FirebaseFunctions.getInstance().getHttpsCallable("inquiry").call(data).continueWith {
            hideLoading()
            if (!it.isSuccessful) {
                Contextor.showOKDialog(context!!, it.exception!!.localizedMessage!!)
                return@continueWith false
            }
            val res = Response(it.result!!.data!!)
            if (!res.success) {
                Contextor.showOKDialog(context!!, res.error!!.message!!)
                return@continueWith false
            }

            activity!!.finish()
            return@continueWith true
        }
    }

    // The host activity becomes the listener only if it implements the interface.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InquiryFragmentListener) {
            listener = context
        }
    }

    // onLoaded fires after every successful load with the fresh inquiry; hideOption fires when an
    // owner's inquiry has succeeded or closed.
    interface InquiryFragmentListener {
        fun onLoaded(inquiry: Inquiry)
        fun hideOption()
    }

    companion object {
        const val PAGE_NAME = "inquiry"

        /**
         * Request code that makes onActivityResult reload the inquiry when the result is
         * RESULT_OK.
         */
        const val REQUEST_EDIT = 100

        /**
         * The inquiry may be null, in which case nothing appears except the loading row until
         * loadData returns.
         */
        fun newInstance(id: String, inquiry: Inquiry?): InquiryFragment {
            val fragment = InquiryFragment()

            val bundle = Bundle()

            bundle.putString("id", id)
            bundle.putParcelable("inquiry", inquiry)

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result is ignored. A matching edit reloads without clearing
        // the list first.
        val isEdit = (requestCode == REQUEST_EDIT) && resultCode == Activity.RESULT_OK
        if (isEdit) {
            loadData()
        }
    }

    // The row layout depends only on position: a loading row while no inquiry is set, otherwise
    // status, detail and header, then one row per applicant.
    inner class InquiryDetailAdapter : RecyclerView.Adapter<InquiryDetailAdapter.ViewHolder>() {

        /**
         * Reset to false by clearList.
         */
        var ending = false

        private var inquiry: Inquiry? = null
        private val TYPE_DETAIL = 1
        private val TYPE_HEAD_TEACHER = 2
        private val TYPE_TEACHER = 3
        private val TYPE_STATUS = 4
        private val TYPE_LOADING = 5
        private val TYPE_ENDING = 6

        /**
         * Does not notify; loadData calls notifyDataSetChanged right after this.
         */
        fun setData(data : Inquiry) {
            inquiry = data
        }

        /**
         * Nulling the inquiry drops the count to one loading row, and the notify redraws it
         * straight away.
         */
        fun clearList() {
            ending = false
            inquiry = null
            notifyDataSetChanged()
        }

        /**
         * Loading and other rows have nothing to bind. Applicant rows map position to applicant
         * index by subtracting the three fixed rows, so position 3 shows applicant 0.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemType = holder.itemViewType
            if (itemType == TYPE_DETAIL) {
                holder.detailView.initView(InquiryListView.ContentType.INQUIRY_DETAIL)
                holder.detailView.bindModel(inquiry!!)
            } else if (itemType == TYPE_HEAD_TEACHER) {
                holder.teacherHeadListView.initView(InquiryListView.ContentType.INQUIRY_HEAD_TEACHER)
                holder.teacherHeadListView.bindModel(inquiry!!)
            } else if (itemType == TYPE_TEACHER) {
                holder.teacherListView.initView(InquiryListView.ContentType.INQUIRY_TEACHER, this@InquiryFragment)
                holder.teacherListView.bindModel(inquiry!!, position - 3)
            } else if (itemType == TYPE_STATUS) {
                holder.statusView.initView(InquiryListView.ContentType.INQUIRY_STATUS)
                holder.statusView.bindModel(inquiry!!)
            }
        }

        /**
         * Known types inflate their layouts. Loading becomes an indeterminate horizontal progress
         * bar, and any other type gets an empty View.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view : View
            if (viewType == TYPE_DETAIL) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_inquiry, parent, false)
            } else if (viewType == TYPE_HEAD_TEACHER) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_inquiry_head_teacher, parent, false)
            } else if (viewType == TYPE_TEACHER) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_inquiry_teacher, parent, false)
            } else if (viewType == TYPE_STATUS) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_inquiry_status, parent, false)
            } else if (viewType == TYPE_LOADING) {
                val loading = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal)
                loading.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // setPadding takes raw pixels, so this inset is not scaled by screen density.
                loading.setPadding(24, 0, 24, 0)
                loading.isIndeterminate = true
                view = loading
            } else {
                view = View(parent.context)
            }
            return ViewHolder(view, viewType)
        }

        override fun getItemCount(): Int {
            // Row count: 1 while inquiry is null (the loading row), 3 with no or null applicants
            // (status, detail, header), otherwise applicants + 3. Example: 4 applicants give 7
            // rows, teacher rows at positions 3 to 6.
            return if (inquiry == null) 1 else if (!inquiry?.applicants.isNullOrEmpty()) (inquiry?.applicants!!.size + 3) else 3
        }

        /**
         * A null inquiry makes every position a loading row. Otherwise positions 0, 1 and 2 are
         * status, detail and header, and every later position is an applicant.
         */
        override fun getItemViewType(position: Int): Int {
            if (inquiry == null) {
                return TYPE_LOADING
            }
            if (position == 0) {
                return TYPE_STATUS
            }
            if (position == 1) {
                return TYPE_DETAIL
            }

            if (position == 2) {
                return TYPE_HEAD_TEACHER
            }
            return TYPE_TEACHER
        }

        /**
         * Only the field that matches viewType is initialised. onBindViewHolder reads only that
         * field, because reading any other lateinit field would throw.
         */
        inner class ViewHolder(itemView: View, viewType : Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var detailView : InquiryListView
            internal lateinit var teacherListView : InquiryListView
            internal lateinit var teacherHeadListView : InquiryListView
            internal lateinit var statusView : InquiryListView
            internal lateinit var progressBar : ProgressBar
            internal lateinit var textView : TextView

            init {
                if (viewType == TYPE_DETAIL) {
                    detailView = InquiryListView(itemView)
                } else if (viewType == TYPE_HEAD_TEACHER) {
                    teacherHeadListView = InquiryListView(itemView)
                } else if (viewType == TYPE_TEACHER) {
                    teacherListView = InquiryListView(itemView)
                } else if (viewType == TYPE_STATUS) {
                    statusView = InquiryListView(itemView)
                } else if (viewType == TYPE_LOADING) {
                    progressBar = ProgressBar(context)
                } else {
                    textView = TextView(context)
                }
            }
        }
    }
}
