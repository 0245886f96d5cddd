/*
 * Shows a user's profile as the first row of a RecyclerView, ending in a loading or end row. For
 * one's own profile, that user's inquiries are listed between the two. The uid extra picks the
 * path: a match with MainActivity.uid shows the cached MainActivity.me and fetches inquiries from
 * the "inquiry" callable function a page of eight at a time, after the last loaded inquiry. Any
 * other uid is read from a Firestore snapshot listener on users/{uid}, and no inquiries are
 * listed. The loading flag and adapter.ending stop overlapping or needless requests, and onDestroy
 * removes the Firestore listener.
 */
package co.alvelia.android.activity.Profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Inquiry
import co.alvelia.android.model.InquiryData
import co.alvelia.android.model.Response
import co.alvelia.android.model.User
import co.alvelia.android.view.InquiryListView
import co.alvelia.android.view.ProfileListView
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions

class ProfileActivity : BaseActivity(), View.OnClickListener {
    /**
     * Compared with MainActivity.uid here and in the adapter to choose between the own-profile and
     * other-profile behaviour.
     */
    private var userId: String? = null
    private lateinit var adapter: ListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Accumulates every fetched page in order; the adapter holds this same list, so appended items
     * show after a notify.
     */
    private var currentInquiryList = ArrayList<Inquiry>()
    /**
     * Paging cursor: the last element of currentInquiryList after each non-empty page, and null
     * until then, which also keeps the scroll listener quiet before the first page arrives.
     */
    private var lastInquiry : Inquiry? = null
    private var user: User? = null
    /**
     * True while a callable request is in flight; it is cleared in the completion callback
     * whatever the outcome.
     */
    private var loading = false
    private var actionBar: ActionBar? = null
    private var listener: ListenerRegistration? = null
    /**
     * Page size sent to the function as "limit".
     */
    private val limit = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        actionBar = setActionBar("Profile")
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        userId = intent.getStringExtra("uid")
        initInstances()
    }

    private fun initInstances() {
        // The option (report) icon is hidden only on one's own profile.
        if(userId==MainActivity.uid){
            findViewById<AppCompatImageView>(R.id.ivOption).visibility = View.GONE
        }else{
            findViewById<AppCompatImageView>(R.id.ivOption).visibility = View.VISIBLE
        }
        findViewById<AppCompatImageView>(R.id.ivOption).setOnClickListener(this)
        layoutManager = LinearLayoutManager(this)
        adapter = ListAdapter()
        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The next page of one's own inquiries is asked for once the footer row comes into view.
                if (!loading && !adapter.ending && lastInquiry != null && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) getInquiry(lastInquiry)
            }
        })

        // One's own profile needs no Firestore read; it also requires MainActivity.me to be
        // non-null, or setProfile throws.
        if (MainActivity.uid == userId) {
            user = MainActivity.me
            setProfile()
            getInquiry()
        } else {
            loadData()
        }
    }

    private fun setProfile() {
        actionBar!!.title = user!!.name
        adapter.setProfile(user!!)
        adapter.notifyDataSetChanged()
    }

    /**
     * With the default null, the first page is requested and lastInquiryId is sent as an empty
     * string.
     */
    private fun getInquiry(lastInquiry: Inquiry? = null){
        loading = true
        val data = HashMap<String, Any>()
        data["userId"] = userId!!
        data["self"] = true
        data["apiVersion"] = 2
        data["limit"] = limit
        // The !! throws if the cursor inquiry has no id.
        data["lastInquiryId"] = if (lastInquiry == null) "" else lastInquiry.id!!
        data["queue"] = "getInquiryList"
        val functions = FirebaseFunctions.getInstance()
        functions.getHttpsCallable("inquiry")
            .call(data)
            .continueWith{task->
                loading = false
                // A failed call shows its message as a toast; the Boolean returned from this
                // continuation is not read anywhere in this file.
                if(!task.isSuccessful){
                    Contextor.getInstance().showToast(task.exception!!.localizedMessage)
                    return@continueWith false
                }
                val result = task.result!!
                val response = Response(result.data!!)
                // The call can succeed while the payload still reports failure, so Response's
                // success flag is checked separately.
                if (!response.success) {
                    Contextor.getInstance().showToast(response.error!!.message!!)
                    return@continueWith false
                }
                val list = InquiryData(response.data!!).list!!

                // An empty page marks the ending, which turns the last row into the end row and
                // stops further scroll requests.
                if (list.isEmpty()) {
                    loading = false
                    adapter.showEnding()
                    return@continueWith false
                }
                // Inserting at the current size appends, so after two pages of 8 the list holds 16
                // and lastInquiry becomes index 15.
                currentInquiryList.addAll(currentInquiryList.size, list)
                adapter.setList(currentInquiryList)
                adapter.notifyDataSetChanged()
                this.lastInquiry = currentInquiryList[currentInquiryList.size-1]

                if(currentInquiryList.size<limit){
                    // fewer items than one page: nothing more to load
                    adapter.showEnding()
                }
                return@continueWith true
            }
        return
    }

    private fun loadData(lastInquiry: Inquiry? = null) {
        // The document path is built from the uid extra, so a missing extra throws here.
        val ref = firestore.document("users/${userId!!}")
        // The listener fires again on every change to the document, and each time the profile row
        // is rebound, until onDestroy removes it.
        listener = ref.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Contextor.getInstance().showToast(e.localizedMessage)
                return@addSnapshotListener
            }
            // A missing document leaves profile null, so the adapter shows only its single
            // trailing row.
            if (!snapshot!!.exists()) return@addSnapshotListener
            user = snapshot.toObject(User::class.java)
            // The uid is set from the extra after mapping the snapshot into User.
            user!!.uid = userId
            setProfile()
            // Other users get no inquiry list, so the trailing row is switched straight to the end
            // row.
            adapter.showEnding()
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivOption->{
                // With one option, which can only be 0.
                val option = arrayOf<CharSequence>("Report")
                Contextor.showListDialog(this, null, option){_, which ->
                    when(which){
                        0->{
                            val user= hashMapOf<String, String>()
                            user["imageUrl"]=""
                            user["name"]=""
                            user["uid"]=""
                            MainActivity.dialogMessage(this, user, "Report this user?")
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Removing the registration stops snapshot callbacks from touching the adapter after
        // destruction; on the own-profile path it is null and ?. skips the call.
        listener?.remove()
        super.onDestroy()
    }

    /**
     * Row layout: position 0 is the profile, positions 1 to n are inquiries, and the final
     * position is the loading or end row.
     */
    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        private var itemList: List<Inquiry>? = null
        /**
         * Read by the scroll listener to decide whether another page may be requested.
         */
        var ending = false
        private var profile: User?= null
        private val TYPE_PROFILE = 1
        private val TYPE_INQUIRY = 2
        private val TYPE_LOADING = 3
        private val TYPE_ENDING = 4

        fun setList(itemList: List<Inquiry>?) {
            this.itemList = itemList
        }

        fun setProfile(user: User){
            this.profile = user
        }


        fun showEnding() {
            this.ending = true
            notifyDataSetChanged()
        }

        /**
         * Resets only the adapter's view of the data; currentInquiryList and lastInquiry are left
         * unchanged.
         */
        fun clearList() {
            this.ending = false
            this.itemList = null
            notifyDataSetChanged()
        }

        /**
         * With profile null there is 1 row, own profile with 8 inquiries gives 10, and another
         * user's profile gives 2.
         */
        override fun getItemCount(): Int {
            return when {
                profile == null -> 1
                userId == MainActivity.uid -> {
                    2+(itemList?.size ?: 0)
                }
                else -> 2
            }
        }

        /**
         * The last position is tested first, so when profile is null the single row at position 0
         * is the loading or end row, not the profile. With 10 rows, 9 is the trailing row, 0 the
         * profile, and 1 to 8 inquiries.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                itemCount - 1 -> if (ending) TYPE_ENDING else TYPE_LOADING
                0->{
                    TYPE_PROFILE
                }
                else -> TYPE_INQUIRY
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                TYPE_PROFILE->{
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.list_profile, parent, false)
                    ViewHolder(view, viewType)
                }
                TYPE_INQUIRY -> {
                    val view =
                        LayoutInflater.from(parent.context).inflate(R.layout.list_inquiry, parent, false)
                    ViewHolder(view, viewType)
                }
                TYPE_LOADING -> {
                    // A horizontal indeterminate bar; the padding values are raw pixels.
                    val view = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal)
                    view.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    view.setPadding(24, 0, 24, 0)
                    view.isIndeterminate = true
                    ViewHolder(view, viewType)
                }
                else -> {
                    // The end row is a bare TextView with no text set.
                    val view = TextView(parent.context)
                    ViewHolder(view, viewType)
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Loading and end rows need no binding, so they fall through.
            when (holder.itemViewType) {
                TYPE_INQUIRY -> {
                    holder.listView.initView(InquiryListView.ContentType.INQUIRY_LIST)
                    // Subtracting 1 skips the profile row at position 0.
                    holder.listView.bindModel(itemList!![position - 1])
                }
                TYPE_PROFILE->{
                    holder.profileView.bindModel(profile!!)
                }
            }
        }

        inner class ViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: InquiryListView
            internal lateinit var profileView: ProfileListView
            private var textView: TextView? = null
            internal lateinit var progressBar: ProgressBar

            /**
             * Only the property matching the viewType is initialised; reading another lateinit one
             * on this holder throws UninitializedPropertyAccessException.
             */
            init {
                when (viewType) {
                    TYPE_INQUIRY -> {
                        listView = InquiryListView(itemView)
                    }
                    TYPE_LOADING -> {
                        progressBar = itemView as ProgressBar
                    }

                    TYPE_ENDING->{
                        textView = itemView as TextView
                    }
                    TYPE_PROFILE ->{
                        profileView = ProfileListView(itemView)
                    }
                }
            }
        }
    }
}
