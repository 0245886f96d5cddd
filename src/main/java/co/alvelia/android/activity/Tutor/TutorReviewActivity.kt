/*
 * Shows a tutor's reviews from Firestore as a paged, newest-first list and lets the current user
 * submit one review. onCreate reads the tutor from the intent. initInstances then wires the
 * RecyclerView and loads the first page. Unless the viewer is the tutor, it also runs two
 * companion queries whose callbacks set hasReview and finishPaidClass. Each page starts after
 * lastDoc, with loading and ending guarding against overlapping or exhausted fetches, and pages
 * accumulate in reviews, which the adapter holds by reference. A submitted review goes through a
 * "server" function call, after which the list reloads from the top.
 */
package co.alvelia.android.activity.Tutor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.model.Tutor
import co.alvelia.android.model.TutorReview
import co.alvelia.android.model.User
import co.alvelia.android.view.TutorReviewListView

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import kotlinx.android.synthetic.main.activity_tutor_review.*

class TutorReviewActivity: BaseActivity(), TutorReviewListView.TutorReviewListViewListener {
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ReviewAdapter
    // Cursor for paging: the last document of the latest page, passed to startAfter so the next
    // query continues after it.
    private var lastDoc: DocumentSnapshot? = null
    private val limit = 10L
    // Set while a query is in flight, so repeated scroll events cannot issue a second query at the
    // same time.
    private var loading = false
    // Set once a page comes back empty or shorter than limit, and cleared only by reloadData.
    private var ending = false
    private var reviews: ArrayList<TutorReview>? = null
    private lateinit var tutor: Tutor
    // Filled asynchronously by the companion checks, so both stay false until their callbacks
    // arrive, and they are never set when the viewer is the tutor.
    private var finishPaidClass = false
    private var hasReview = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_review)

        val title = getString(R.string.instructor_reviews)
        setActionBar(title).setDisplayHomeAsUpEnabled(true)

        // Throws if the activity was started without a "tutor" extra.
        tutor = intent.getParcelableExtra("tutor")!!

        initInstances()
    }

    private fun initInstances() {
        layoutManager = LinearLayoutManager(this)
        adapter = ReviewAdapter()

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false

        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Load the next page when close to the end of the list
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 3) {
                    // For example, with 10 items and 4 visible from position 3, 4 + 3 = 7 >= 10 -
                    // 3 triggers a load. This fires on every scroll event, so loadReviews' guard
                    // is what prevents duplicate queries.
                    loadReviews(lastDoc)
                }
            }
        })

        showLoading()
        loadReviews(null)

        // onReviewClicked relies on these flags, and they stay false if either query fails, since
        // no failure listener calls back.
        if (tutor.user?.uid != MainActivity.uid) {
            checkHasReview(tutor.id!!, MainActivity.uid) { hasReview = it }
            checkFinishPaidClass(tutor.id!!, MainActivity.uid) { finishPaidClass = it }
        }
    }

    // Clears the flags and the accumulated list so the next success callback builds a fresh list.
    // The adapter keeps showing the old list until then, and lastDoc is left alone because
    // loadReviews(null) ignores it.
    private fun reloadData() {
        loading = false
        ending = false

        if (reviews != null) {
            reviews = null
        }

        showLoading()
        loadReviews(null)
    }

    // A null cursor fetches the first page, ordered by timeCreate descending, limited to limit
    // documents.
    private fun loadReviews(last: DocumentSnapshot?) {
        if (loading || ending) {
            return
        }

        loading = true

        var query = firestore.collection("tutorReviews")
            .whereEqualTo("tutorId", tutor.id)
            .orderBy("timeCreate", Query.Direction.DESCENDING)

        if (last != null) {
            query = query.startAfter(last)
        }

        query.limit(limit)
            .get()
            .addOnSuccessListener { snapshot ->
                hideLoading()

                tvEmpty.visibility = View.GONE

                if (snapshot.isEmpty) {
                    loading = false
                    ending = true

                    // The empty message appears only when an empty page arrives and nothing has
                    // been shown, not when a later page happens to be empty.
                    if (adapter.itemCount == 0) {
                        tvEmpty.visibility = View.VISIBLE
                    }

                    return@addOnSuccessListener
                }

                val list = ArrayList<TutorReview>()

                for (doc in snapshot.documents) {
                    // The document id is not a stored field, so it is copied into dao.id. The !!
                    // throws if a document cannot be mapped.
                    val dao = doc.toObject(TutorReview::class.java)!!
                    dao.id = doc.id

                    list.add(dao)
                }

                lastDoc = snapshot.documents[snapshot.size() - 1]
                if (reviews == null) {
                    reviews = ArrayList()
                }

                // Inserting at the current size appends the page after those already loaded.
                reviews!!.addAll(reviews!!.size, list)

                adapter.setData(reviews!!)
                adapter.notifyDataSetChanged()

                loading = false

                // A short page, for example 7 < 10, means no documents remain, so later scrolls
                // stop fetching.
                if (list.size < limit) {
                    ending = true
                }
            }
            .addOnFailureListener {
                hideLoading()
                // ending is left unchanged, so a later scroll retries from the same lastDoc.
                loading = false
                Contextor.showOKDialog(this, it.localizedMessage)
            }
    }

    // The checks run in order. If the async checks have not returned yet, the user sees the "learn
    // first" message even if they qualify.
    fun onReviewClicked(v: View) {
        if (tutor.user?.uid == MainActivity.uid) {
            Contextor.showOKDialog(this, "Can't review yourself")
        } else if (!finishPaidClass) {
            Contextor.showOKDialog(this, "You have to learn with this instructor before review")
        } else if (hasReview) {
            Contextor.showOKDialog(this, "You can review only 1 time")
        } else {
            showReviewDialog(null)
        }
    }

    // On success the user is marked as having reviewed, and the list reloads so the new review
    // appears.
    override fun showReviewDialog(review: TutorReview?) {
        showReviewDialog(this, tutor.id!!, tutor.user!!, review) {
            hasReview = true
            reloadData()
        }
    }

    inner class ReviewAdapter: RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {
        /**
         * This is the activity's reviews list itself, so appends done there are visible here
         * before notifyDataSetChanged.
         */
        private var dao: List<TutorReview>? = null

        fun setData(dao: List<TutorReview>) {
            this.dao = dao
        }

        override fun getItemCount(): Int {
            return dao?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_review, parent, false))
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            internal var listView = TutorReviewListView(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // dao is non-null here because getItemCount reports 0 while it is null, so no bind
            // happens before setData.
            holder.listView.bindModel(dao!![position])

        }
    }

    companion object {
        /**
         * limit(1) turns the query into an existence check. On failure the callback is never
         * invoked.
         */
        fun checkHasReview(tutorId: String, userId: String, callback: (Boolean) -> Unit) {
            FirebaseFirestore.getInstance().collection("tutorReviews")
                .whereEqualTo("tutorId", tutorId)
                .whereEqualTo("user.uid", userId)
                .limit(1)
                .get()
                .addOnSuccessListener { snapshot ->
                    callback(!snapshot.isEmpty)
                }
        }

        /**
         * A match needs a schedule for this tutor that lists the user in userIds, has status
         * "success" and price > 0.
         */
        fun checkFinishPaidClass(tutorId: String, userId: String, callback: (Boolean) -> Unit) {
            FirebaseFirestore.getInstance().collection("schedules")
                .whereEqualTo("tutorId", tutorId)
                .whereArrayContains("userIds", userId)
                .whereEqualTo("status", "success")
                .whereGreaterThan("price", 0)
                .limit(1)
                .get()
                .addOnSuccessListener { snapshot ->
                    callback(!snapshot.isEmpty)
                }
        }

        /**
         * review only prefills the text and rating, and nothing from it is put into the submitted
         * payload.
         */
        fun showReviewDialog(activity: BaseActivity, tutorId: String, userTutor: User, review: TutorReview? = null, onSuccess: () -> Unit) {
            val v = LayoutInflater.from(activity).inflate(R.layout.dialog_review, null)

            val etDetail = v.findViewById<EditText>(R.id.etDetail)
            val ratingBar = v.findViewById<RatingBar>(R.id.ratingBar)
            val btnSubmit = v.findViewById<AppCompatButton>(R.id.btnSubmit)

            etDetail.setText(review?.detail)
            ratingBar.rating = review?.rating ?: 0f

            val dialog = AlertDialog.Builder(activity)
                .setView(v)
                .setCancelable(true)
                .create()

            dialog.show()

            // The dialog stays open after validation or server errors and is cancelled only after
            // a successful response.
            btnSubmit.setOnClickListener {
                val detail = etDetail.text.toString().trim()

                // Returns silently, without any message, while the user's own data is not ready.
                if (!Contextor.instance.isMyDataReady()) return@setOnClickListener

                if (detail.isEmpty()) {
                    Contextor.showOKDialog(activity, activity.getString(R.string.required_review))
                    return@setOnClickListener
                }
                // A rating of 0 means the bar was left untouched, so it is treated as missing.
                if (ratingBar.rating == 0f) {
                    Contextor.showOKDialog(activity, activity.getString(R.string.required_rating))
                    return@setOnClickListener
                }

                // The !! calls throw if the tutor or the current user lacks a name or image URL.
                val tutorUser = hashMapOf(
                    "uid" to userTutor.uid!!,
                    "name" to userTutor.name!!,
                    "imageUrl" to userTutor.imageUrl!!
                )

                val reviewer = hashMapOf(
                    "uid" to MainActivity.uid,
                    "name" to MainActivity.username!!,
                    "imageUrl" to MainActivity.userimage!!
                )

                // Sent as the data of the "server" call, with the "queue" key set to "reviewTutor"
                // alongside the review fields.
                val queue = hashMapOf(
                    "tutor" to tutorUser,
                    "user" to reviewer,
                    "detail" to detail,
                    "rating" to ratingBar.rating,
                    "tutorId" to tutorId,
                    "queue" to "reviewTutor"
                )

                activity.showLoading()
                Contextor.callFunctions("server", queue)
                    .addOnCompleteListener { task ->
                        activity.hideLoading()

                        if (!task.isSuccessful) {
                            Contextor.showOKDialog(activity, task.exception!!.localizedMessage)
                            return@addOnCompleteListener
                        }

                        // Both !! calls assume a successful task always returns data, and
                        // application-level failure is read from response.success.
                        val response = Response(task.result!!.data!!)

                        if (!response.success) {
                            Contextor.showOKDialog(activity, response.error!!.message)
                            return@addOnCompleteListener
                        }

                        dialog.cancel()

                        onSuccess()
                    }
            }
        }
    }

}
