/*
 * Shows a paged list of posts in a RecyclerView and fetches each page from the "content" callable
 * through Contextor.callFunctions. The fragment arguments pick one of four request shapes: a tag
 * feed, the general feed, a profile's favorites or a profile's own posts. Scrolling near the end
 * calls loadPosts with lastPost as the cursor, and each page is appended to currentPostList. The
 * adapter holds that same list object and adds one footer row, which shows either a progress bar
 * or the ending view. The loading flag keeps requests from overlapping, and the reloads counter
 * discards pages that arrive after a refresh.
 */
package co.alvelia.android.fragment

import android.app.Activity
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
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Post.FormPostActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Post
import co.alvelia.android.model.PostData
import co.alvelia.android.model.Response
import co.alvelia.android.view.PostListView

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

/**
 * The fragment is its own click listener, but only the create button is wired to it, and that
 * happens only on the general feed.
 */
class PostListFragment : BaseFragment(), View.OnClickListener {
    /**
     * These two fields are rebuilt each time the view is created, in initInstances. Every later
     * use goes through !!, so nothing may touch them before onCreateView has run.
     */
    private var adapter: PostAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * This is the same object the adapter receives through setPostList, so any change made here is
     * seen by the adapter once it is notified. It is a fragment field, so it outlives the view,
     * and onViewCreated reuses it instead of fetching again.
     */
    private var currentPostList: MutableList<Post>? = null

    /**
     * This is the paging cursor: the last post of the most recent page. It is null before the
     * first page and after a reload.
     */
    private var lastPost: Post? = null
    /**
     * This is true while a page request is in flight. loadPosts returns at once while it is set,
     * and every callback path that finishes a page resets it.
     */
    private var loading: Boolean = false
    /**
     * Counts the reloads, so a page asked for before one is dropped when it arrives.
     */
    private var reloads = 0
    /**
     * When profileId is set it selects one of the two profile queries, and favoritePost then
     * chooses between them.
     */
    private var profileId: String? = null
    private var favoritePost: Boolean = false
    private var hashtag: String? = null
    private var hashtagTitle: String? = null
    /**
     * This is sent only with the general feed request and is empty unless a caller sets it.
     */
    var subject = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hashtag = arguments?.getString("hashtag")
        hashtagTitle = arguments?.getString("hashtagTitle")
        profileId = arguments?.getString("profileId")
        // Without arguments the fragment falls back to the general feed: all three strings are
        // null and favoritePost is false.
        favoritePost = arguments?.getBoolean("favoritePost") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_post_list, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The title is chosen in order: favorites first, then the hashtag title, then the default
        // string.
        if (favoritePost) {
            toolbar.title = "Favorited Posts"
        } else if (hashtagTitle != null) {
            toolbar.title = "#" + hashtagTitle
        } else {
            toolbar.title = getString(R.string.instructor_posts_title)
        }

        initInstances(view)

        return view
    }

    /**
     * A fresh adapter has ending set to false and no list. That is why onViewCreated hands it
     * currentPostList again.
     */
    private fun initInstances(rootView: View) {
        layoutManager = LinearLayoutManager(activity)
        adapter = PostAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The create button shows only when neither a profile nor a hashtag is given.
        if (profileId == null && hashtag == null) {
            requireView().findViewById<FloatingActionButton>(R.id.fabCreate).setOnClickListener(this)
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.fabCreate).hide()
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // The swipe spinner is turned off at once. Progress for the refetch shows in
                    // the adapter's footer row instead.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    reloadPosts()
                }
            })

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Worked example: with 20 items including the footer, 5 visible and the first
                    // visible at 12, 5 + 12 >= 17 holds, so the next page is asked for. This check
                    // fires on every scroll event, so loadPosts relies on its loading and ending
                    // guards to drop repeats.
                    val visibleItemCount = layoutManager!!.childCount
                    val totalItemCount = layoutManager!!.itemCount
                    val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()

                    // Load the next page once the list is scrolled close to its end
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 3) {
                        loadPosts(lastPost)
                    }
                }
            })

        // If the view is recreated while the list is kept, the loaded posts are shown again
        // without a request. Otherwise the first page is fetched.
        if (currentPostList != null) {
            adapter!!.setPostList(currentPostList)
            adapter!!.notifyDataSetChanged()
        } else {
            loadPosts(null)
        }

        if (adapter!!.ending) {
            adapter!!.showEnding()
        }
    }

    /**
     * The order matters. Clearing loading lets the loadPosts call below pass even if a request is
     * pending. Bumping reloads makes that pending response be dropped. clearPostList resets ending
     * so the guard in loadPosts does not stop the refetch.
     */
    private fun reloadPosts() {
        loading = false
        reloads++
        lastPost = null
        currentPostList = null
        adapter!!.clearPostList()
        loadPosts(null)
    }

    /**
     * last is null for the first page. Any other value is the post whose fields become the cursor
     * for the next page.
     */
    fun loadPosts(last: Post? = null) {
        if (loading) return
        if (adapter!!.ending) return
        loading = true

        val data = HashMap<String, Any?>()
        // Each request shape uses different cursor fields. The tag query sends the like count,
        // owner uid and creation timestamp of last. The feed sends the post id, owner uid and
        // timestamp. Favorites sends the post id, and profile posts send the timestamp. When last
        // is null, empty strings take the cursor fields' place.
        if (profileId == null) {
            if (hashtag != null) {
                data["userId"] = MainActivity.uid
                data["tag"] = hashtag!!
                data["lastLikeStat"] = if (last != null) last.stats!!.like else ""
                data["lastDocUserId"] = if (last != null) last.user!!.uid!! else ""
                data["lastDocTimestamp"] = if (last != null) last.timestampCreate!! else ""
                // The tag query sends MainActivity.blacklist, while the general feed below sends
                // an empty list.
                data["blacklist"] = MainActivity.blacklist
                data["queue"] = "getContentByTag"
            } else {
                data["userId"] = MainActivity.uid
                data["postId"] = if (last != null) last.id!! else ""
                data["lastDocUserId"] = if (last != null) last.user!!.uid!! else ""
                data["lastDocTimestamp"] = if (last != null) last.timestampCreate!! else ""
                data["blacklist"] = arrayListOf<String>()
                data["subject"] = subject
                data["queue"] = "contentFeed"
            }
        } else if (favoritePost) {
            data["userId"] = MainActivity.uid
            data["ownerId"] = profileId!!
            data["lastId"] = if (last != null) last.id!! else ""
            data["queue"] = "favoriteFeed"
        } else {
            data["userId"] = MainActivity.uid
            data["ownerId"] = profileId!!
            data["lastDocTimestamp"] = if (last != null) last.timestampCreate!! else ""
            data["queue"] = "getProfilePosts"
        }

        // This snapshot lets the callback tell whether reloadPosts ran after this request was
        // made.
        val reload = reloads
        Contextor.callFunctions("content", data).addOnCompleteListener(object :
            OnCompleteListener<HttpsCallableResult?> {
            override fun onComplete(task: Task<HttpsCallableResult?>) {
                // A page of the list before a reload belongs to no list shown now.
                if (reload != reloads) return
                if (task.isSuccessful) {
                    val res = Response(task.result!!.data!!)
                    if (res.success) {
                        val postData = PostData(res.data!!)
                        // An empty page marks the end. Both lastPost and the list are left
                        // unchanged.
                        if (postData.list!!.isEmpty()) {
                            loading = false
                            adapter!!.showEnding()
                            return
                        }
                        val postList = postData.list
                        // The last item of this page becomes the cursor for the next call.
                        lastPost = postList!![postList.size - 1]
                        if (currentPostList == null) currentPostList = ArrayList()
                        // New posts are always appended at the end, after any posts already shown.
                        currentPostList!!.addAll(currentPostList!!.size, postList)

                        adapter!!.setPostList(currentPostList)
                        adapter!!.notifyDataSetChanged()
                        loading = false

                        // A short page is treated as the last one. With 5 posts the footer
                        // switches to the ending view, and later loadPosts calls stop at the
                        // ending guard. A full page of 8 leads to one more request, and if that
                        // comes back empty the end is shown at the empty-page check.
                        if (postList.size < 8) {
                            adapter!!.showEnding()
                        }
                    } else {
                        // loading is reset on this path and the next, so the next scroll retries.
                        loading = false
                        Contextor.instance.showToast(res.error!!.message!!)
                    }
                } else {
                    loading = false
                    Contextor.instance.showToast(task.exception!!.localizedMessage)
                }
            }
        })
    }

    override fun onClick(v: View) {
        if (v == requireView().findViewById<FloatingActionButton>(R.id.fabCreate)) {
            // Only users whose role is coach may open the post form. Everyone else gets a dialog.
            if (MainActivity.me?.role?.isCoach!!) {
                startActivityForResult(Intent(activity, FormPostActivity::class.java), REQUEST_CREATE_POST)
            } else {
                Contextor.showOKDialog(activity!!, getString(R.string.uploadVideoFirst))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the create-post request is handled. Then data is expected to
        // carry the new post.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CREATE_POST) {
            onCreatePostSuccess(data!!)
        }
    }

    /**
     * The new post goes in at index 0 and the list scrolls to the top. lastPost is left alone
     * because the cursor refers to the list's end.
     */
    private fun onCreatePostSuccess(data: Intent) {
        val post = data.getParcelableExtra<Post>("post")

        if (currentPostList == null) currentPostList = ArrayList()
        currentPostList!!.add(0, post!!)

        adapter!!.setPostList(currentPostList)
        adapter!!.notifyDataSetChanged()

        layoutManager!!.smoothScrollToPosition(requireView().findViewById<RecyclerView>(R.id.recyclerView), RecyclerView.State(), 0)
    }

    /**
     * Post positions in currentPostList equal adapter positions, because the footer row comes
     * last. So index serves both the list and notifyItemChanged.
     */
    fun updatePostAt(index: Int, post: Post) {
        currentPostList!![index] = post
        adapter!!.notifyItemChanged(index)
    }

    /**
     * notifyItemRemoved shifts later rows up by one, so any index a caller holds for a later post
     * drops by one.
     */
    fun removePostAt(index: Int) {
        currentPostList!!.removeAt(index)
        adapter!!.notifyItemRemoved(index)
    }

    /**
     * hideLoading runs first on every completion path. The post is removed locally only after the
     * server reports success, and index must still point to the same post when that happens.
     */
    fun deletePost(post: Post, index: Int) {
        showLoading()
        Contextor.deletePost(post).continueWith(object : Continuation<HttpsCallableResult, Boolean?> {
            override fun then(task: Task<HttpsCallableResult>): Boolean? {
                hideLoading()
                if (task.isSuccessful) {
                    val res = Response(task.result!!.data!!)
                    if (res.success) {
                        removePostAt(index)
                    } else {
                        Contextor.showOKDialog(activity!!, res.error!!.message)
                    }
                } else {
                    Contextor.instance.showLongToast(task.exception!!.localizedMessage)
                }

                return true
            }
        })
    }

    /**
     * This calls the "server" callable directly, not through Contextor, and passes the other
     * user's id as blacklistId. On success the whole list is refetched from the first page, not
     * filtered locally.
     */
    fun hideAllPost(userId: String) {
        val data = HashMap<String, Any>()
        data["userId"] = MainActivity.uid
        data["blacklistId"] = userId
        data["value"] = true
        data["queue"] = "hideAllPosts"

        showLoading()
        FirebaseFunctions.getInstance().getHttpsCallable("server")
            .call(data).continueWith(object : Continuation<HttpsCallableResult, Boolean?> {
                override fun then(task: Task<HttpsCallableResult>): Boolean? {
                    hideLoading()
                    if (task.isSuccessful) {
                        val res = Response(task.result!!.data!!)
                        if (res.success) {
                            reloadPosts()
                        } else {
                            Contextor.showOKDialog(activity!!, res.error!!.message)
                        }
                    } else {
                        Contextor.instance.showLongToast(task.exception!!.localizedMessage)
                    }
                    return true
                }
            })
    }

    /**
     * The adapter shows the posts followed by exactly one footer row. The footer's type depends on
     * ending.
     */
    inner class PostAdapter : RecyclerView.Adapter<PostAdapter.ViewHolder>() {
        private val TYPE_POST = 1
        private val TYPE_LOADING = 2
        private val TYPE_ENDING = 3
        /**
         * This is the fragment's list object, not a copy, so it changes whenever currentPostList
         * is changed.
         */
        private var postList: MutableList<Post>? = null
        var ending = false

        /**
         * The whole set is refreshed because the footer row changes type, from loading to ending.
         */
        fun showEnding() {
            ending = true
            notifyDataSetChanged()
        }

        fun setPostList(postList: MutableList<Post>?) {
            this.postList = postList
        }

        /**
         * Resetting ending here lets loadPosts run again after a reload.
         */
        fun clearPostList() {
            ending = false
            postList = null
            notifyDataSetChanged()
        }

        /**
         * Worked example: a null list gives 1, the footer alone. A list of 10 posts gives 11.
         */
        override fun getItemCount(): Int {
            return if (postList == null) 1 else postList!!.size + 1
        }

        /**
         * With 3 posts, positions 0 to 2 are posts and position 3 is the footer.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == itemCount - 1) {
                if (ending) TYPE_ENDING else TYPE_LOADING
            } else {
                TYPE_POST
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View

            when (viewType) {
                TYPE_POST -> {
                    v = LayoutInflater.from(parent.context)
                            .inflate(R.layout.list_post, parent, false)
                }

                TYPE_LOADING -> {
                    v = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal)
                    v.setLayoutParams(LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT))
                            v.setPadding(24, 0, 24, 0)
                    v.setIndeterminate(true)
                }

                else -> {
                    v = TextView(parent.context)

                    // An item count of 1 means there are no posts, so the ending view fills the
                    // list with the not-found text.
                    if (itemCount == 1) {
                        v.layoutParams =
                                LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                )
                        v.gravity = Gravity.CENTER
                        v.textSize = 21f
                        v.text = getString(R.string.instructor_posts_post_not_found)
                    }
                }
            }

            return ViewHolder(v, viewType)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Post positions index postList directly because the footer always comes last.
            if (holder.itemViewType == TYPE_POST) {
                holder.listView.initView(PostListView.ContentType.POST_LIST)
                holder.listView.setPost(postList!![position], position)
            } else if (holder.itemViewType == TYPE_ENDING) {
                // A recycled ending view keeps the text and size it was made with, so both follow
                // whether this list has posts.
                holder.textView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        if (itemCount == 1) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
                holder.textView.gravity = Gravity.CENTER
                holder.textView.textSize = 21f
                holder.textView.text = if (itemCount == 1) getString(R.string.instructor_posts_post_not_found) else ""
            }
        }

        /**
         * Only the field that matches viewType is set. Reading one of the others throws
         * UninitializedPropertyAccessException.
         */
        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: PostListView
            internal lateinit var progressBar: ProgressBar
            internal lateinit var textView: TextView

            init {
                if (viewType == TYPE_POST) {
                    listView = PostListView(itemView)
                } else if (viewType == TYPE_LOADING) {
                    progressBar = itemView as ProgressBar
                } else if (viewType == TYPE_ENDING) {
                    textView = itemView as TextView
                }
            }
        }
    }

    companion object {
        const val PAGE_NAME = "post"
        /**
         * This code ties the result of FormPostActivity to onActivityResult.
         */
        const val REQUEST_CREATE_POST = 11111

        /**
         * With no arguments the fragment loads the general feed, with the create button shown.
         */
        fun newInstance(): PostListFragment {
            return PostListFragment()
        }

        /**
         * profileId selects the profile queries. favoritePost set to true selects that profile's
         * favorites instead of its own posts.
         */
        fun newInstance(profileId: String, favoritePost: Boolean = false): PostListFragment {
            val fragment = PostListFragment()
            val args = Bundle()
            args.putString("profileId", profileId)
            args.putBoolean("favoritePost", favoritePost)
            fragment.arguments = args

            return fragment
        }

        /**
         * hashtag is sent as the tag query value, and hashtagTitle is used only for the toolbar.
         */
        fun newInstance(hashtag: String, hashtagTitle: String): PostListFragment {
            val fragment = PostListFragment()
            val args = Bundle()
            args.putString("hashtag", hashtag)
            args.putString("hashtagTitle", hashtagTitle)
            fragment.arguments = args

            return fragment
        }
    }
}
