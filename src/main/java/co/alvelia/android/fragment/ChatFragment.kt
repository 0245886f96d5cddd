/*
 * Shows the signed-in user's chats from Firebase Realtime Database in a paged RecyclerView, sorted
 * by the `lastActiveReverse` child. `loadChatList` reads the first page once, then
 * `addChildListener` attaches a child listener to the same limited query to keep the list live.
 * That listener inserts new chats, moves or drops changed ones, and clears `chatLoading`.
 * Scrolling to the footer raises the limit by 20 and swaps the listener for one on the larger
 * query. `chatList` and `chatKeys` are index-aligned, and blocked chats are kept apart in
 * `blockedKeys`.
 */
package co.alvelia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Message.ChooseStudentActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Chat
import co.alvelia.android.view.ChatListView

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * Acts as its own click listener, which `initInstances` attaches to the create-chat button for
 * tutors.
 */
class ChatFragment : Fragment(), View.OnClickListener {

    /**
     * Each index in `chatList` matches the same index in `chatKeys`, so every insertion or removal
     * below touches both lists at one position.
     */
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: ChatAdapter
    private var layoutManager: LinearLayoutManager? = null
    private lateinit var db: DatabaseReference
    private var chatList = ArrayList<Chat>()
    private var chatKeys = ArrayList<String>()
    /**
     * Blocked chats the queries returned. They are not listed but count towards the page size.
     */
    private var blockedKeys = HashSet<String>()
    /**
     * Page step; the adapter also uses it as the minimum list size before the loading footer can
     * show.
     */
    private val limit = 20
    /**
     * Current `limitToFirst` value for both the single read and the child listener; it grows by
     * `limit` for each page.
     */
    private var chatLimit = limit
    /**
     * Set once a page comes back short and never reset, which stops paging and makes the footer
     * blank.
     */
    private var chatFinish = false
    /**
     * Starts true so scrolling before the first `onChildAdded` cannot request a page.
     */
    private var chatLoading = true
    /**
     * Sorted query without a limit; each use applies `limitToFirst(chatLimit)` to it.
     */
    private var chatRef: Query? = null
    /**
     * Non-null means a listener is attached to the query at the current `chatLimit`.
     */
    private var childEventListener: ChildEventListener? = null
    private var tvEmpty: TextView? = null
    private var ibCreateChat: ImageButton? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_chat, container, false)
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.tabMessage)
        initInstances(rootView, savedInstanceState)
        return rootView
    }

    /**
     * Without a uid it shows a toast and returns before any view, adapter or query is set up.
     */
    private fun initInstances(rootView: View, savedInstanceState: Bundle?) {
        if  (MainActivity.uid == null) {
            Contextor.instance.showToast(getString(R.string.alertSomethingWrong))
            return
        }
        db = FirebaseDatabase.getInstance().reference
        tvEmpty = rootView.findViewById(R.id.tvEmpty)
        recyclerView = rootView.findViewById(R.id.recyclerView)
        ibCreateChat = rootView.findViewById(R.id.ibCreateChat)
        if (MainActivity.isTutor) {
            ibCreateChat!!.visibility = View.VISIBLE
            ibCreateChat!!.setOnClickListener(this)
        } else {
            ibCreateChat!!.visibility = View.GONE
        }
        adapter = ChatAdapter()
        layoutManager = LinearLayoutManager(activity)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.adapter = adapter
        recyclerView!!.isNestedScrollingEnabled = false
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: 20 chats give 21 items with the footer; 8 visible rows from position 13
                // make 8 + 13 >= 21, so the next page is considered.
                val visibleItemCount = layoutManager!!.childCount
                val totalItemCount = layoutManager!!.itemCount
                val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    if (!chatFinish && !chatLoading) {
                        chatLoading = true
                        // Fewer keys (blocked ones included) than the requested limit means the
                        // last query returned everything, so paging stops and the footer turns
                        // blank.
                        if (chatKeys.size + blockedKeys.size < chatLimit) {
                            chatFinish = true
                            adapter.notifyDataSetChanged()
                        } else {
                            // The old listener must be dropped and nulled first, or the guard in
                            // `addChildListener` would keep the smaller limit. For example, with 20
                            // keys the next query asks for 40.
                            if (childEventListener != null) {
                                // `chatLimit` has not been raised yet, so this names the same
                                // query the listener was added to.
                                chatRef!!.limitToFirst(chatLimit).removeEventListener(childEventListener!!)
                                childEventListener = null
                            }
                            chatLimit += limit
                            addChildListener()
                        }
                    }
                }
            }
        })
        // Starts the first read only after the adapter and scroll listener are in place.
        loadChatList()
    }

    /**
     * Sorts the user's `newChats` node ascending by `lastActiveReverse` and takes the first
     * `chatLimit` children.
     */
    private fun loadChatList() {
        chatRef = db.child("newChats/" + MainActivity.uid).orderByChild("lastActiveReverse")
        val query = chatRef!!.limitToFirst(chatLimit)
        // Keeps this query's data synced to the local Firebase cache.
        query.keepSynced(true)
        // A single read fills the page in one adapter update before the child listener starts;
        // that listener then reports the same children again, and they are skipped by key.
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // No node for this user shows the empty text; the child listener still shows the
                // first chat when it arrives.
                if (!dataSnapshot.exists()) {
                    tvEmpty!!.visibility = View.VISIBLE
                    addChildListener()
                    return
                } else {
                    tvEmpty!!.visibility = View.GONE
                }
                for (data in dataSnapshot.children) {
                    val chatId = data.key!!
                    val chat = data.getValue(Chat::class.java)
                    var isBlock = false
                    // A chat counts as blocked only if its `users` map has an entry for this uid
                    // with `isBlock` set; a missing entry means not blocked.
                    if (chat != null && chat.users != null) {
                        if (chat.users!![MainActivity.uid] != null) {
                            isBlock = chat.users!![MainActivity.uid]!!.isBlock
                        }
                    }
                    if (isBlock) blockedKeys.add(chatId)
                    // A rebuilt view reads the page again; chats the lists still hold are skipped.
                    if (chat != null && !isBlock && chatKeys.indexOf(chatId) == -1) {
                        chat.uid = chatId
                        chatKeys.add(chatId)
                        chatList.add(chat)
                    }
                }
                adapter.notifyDataSetChanged()
                addChildListener()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * The guard keeps one listener per limit. After the limit grows, the new query delivers the
     * earlier children again, and `onChildAdded` skips those by key.
     */
    private fun addChildListener() {
        if (childEventListener != null) return
        childEventListener = chatRef!!.limitToFirst(chatLimit).addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousKey: String?) {
                val chatId = dataSnapshot.key!!
                // Chats already listed, from the single read or an earlier page, are not added
                // twice.
                if (chatKeys.indexOf(chatId) == -1) {
                    val chat = dataSnapshot.getValue(Chat::class.java)
                    var isBlock = false
                    if (chat != null && chat.users != null) {
                        if (chat.users!![MainActivity.uid] != null) {
                            isBlock = chat.users!![MainActivity.uid]!!.isBlock
                        }
                    }
                    if (isBlock) blockedKeys.add(chatId)
                    if (chat != null && !isBlock) {
                        chat.uid = chatId
                        tvEmpty!!.visibility = View.GONE
                        // The chat goes right after its predecessor in query order, and a null
                        // `previousKey` puts it first. Example: with keys [a, b, c] and
                        // previousKey b, the position is 2, between b and c.
                        var position = if (previousKey == null) 0 else (chatKeys.indexOf(previousKey) + 1)
                        if (position == chatList.size) {
                            chatList.add(chat)
                            chatKeys.add(chatId)
                        } else {
                            chatList.add(position, chat)
                            chatKeys.add(position, chatId)
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
                // Runs for every added child, even a skipped or blocked one, so any arrival lets
                // the scroll listener request the next page.
                chatLoading = false
            }

            // Handles only chats already in the list, so updates to unknown or blocked chats are
            // ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousKey: String?) {
                val chatId = dataSnapshot.key!!
                val chatPos = chatKeys.indexOf(chatId)
                if (chatPos == -1) return
                val chat = dataSnapshot.getValue(Chat::class.java)
                if (chat == null) return
                chat.uid = chatId
                var isBlock = false
                if (chat.users != null) {
                    if (chat.users!![MainActivity.uid] != null) {
                        isBlock = chat.users!![MainActivity.uid]!!.isBlock
                    }
                }
                // A chat that becomes blocked leaves the list but joins `blockedKeys`, so it still
                // counts towards the page size.
                if (isBlock) {
                    chatList.removeAt(chatPos)
                    chatKeys.removeAt(chatPos)
                    blockedKeys.add(chatId)
                } else {
                    val oldLastActive = chatList[chatPos].lastActive
                    chatList[chatPos] = chat
                    // Reposition the chat when its last activity changed
                    if (oldLastActive != chat.lastActive) {
                        // The chat is taken out first, so `indexOf(previousKey)` is measured
                        // without it. Example: with [a, b, c], if c changes with previousKey null,
                        // it is removed and reinserted at 0, giving [c, a, b].
                        chatList.removeAt(chatPos)
                        chatKeys.removeAt(chatPos)
                        var newPos = if (previousKey == null) 0 else (chatKeys.indexOf(previousKey) + 1)
                        if (newPos == chatList.size) {
                            chatList.add(chat)
                            chatKeys.add(chatId)
                        } else {
                            chatList.add(newPos, chat)
                            chatKeys.add(newPos, chatId)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousKey: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Only `ibCreateChat` is given this listener, so it is the only id handled.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibCreateChat -> startActivity(Intent(activity, ChooseStudentActivity::class.java))
        }
    }

    /**
     * Runs after the view is gone, so the listener, and with it `chatLoading` and the lists, stays
     * active until the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // `childEventListener` stays null when `initInstances` returned early, so the unset
        // `chatRef` is never read.
        if (childEventListener != null) chatRef!!.limitToFirst(chatLimit).removeEventListener(childEventListener!!)
    }

    /**
     * Lists one row for each entry in `chatList`, followed by a single footer row.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {
        private val TYPE_NORMAL     = 1
        private val TYPE_LOADING    = 2
        private val TYPE_FINISH     = 3

        /**
         * The extra 1 is the footer, so an empty list still has one item.
         */
        override fun getItemCount(): Int {
            var count = 1
            count += if (chatList != null) chatList.size else 0
            return count
        }

        override fun getItemViewType(position: Int): Int {
            // The last position is the footer. It is a spinner while paging can continue and at
            // least `limit` chats are shown, and a blank view otherwise. Example: 12 chats that
            // are not yet finished still get the blank footer.
            return if (position == itemCount-1) if (!chatFinish && chatList.size >= limit) TYPE_LOADING else TYPE_FINISH else TYPE_NORMAL
        }

        /**
         * Only the field matching `viewType` is initialized; `onBindViewHolder` reads `listView`
         * only for `TYPE_NORMAL` holders.
         */
        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: ChatListView
            internal lateinit var progressBar: RelativeLayout
            internal lateinit var view: View
            init {
                if (viewType == TYPE_NORMAL) {
                    listView = ChatListView(itemView)
                } else if (viewType == TYPE_LOADING) {
                    progressBar = itemView as RelativeLayout
                } else if (viewType == TYPE_FINISH) {
                    view = itemView
                }
            }
        }

        /**
         * Normal rows inflate `list_chat`. The loading footer is a RelativeLayout with a centered
         * ProgressBar, and the finished footer is an empty View.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var view: View? = null
            var pView: RelativeLayout
            if (viewType == TYPE_NORMAL) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_chat, parent, false)
                return ViewHolder(view, viewType)
            } else if (viewType == TYPE_LOADING) {
                pView = RelativeLayout(parent.context)
                val lParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                lParam.addRule(RelativeLayout.CENTER_IN_PARENT)
                pView.addView(ProgressBar(parent.context), lParam)
                view = pView
                return ViewHolder(view, viewType)
            } else {
                view = View(parent.context)
                return ViewHolder(view, viewType)
            }
        }

        /**
         * Footers need no binding, and since the footer is last, each normal row's position
         * indexes `chatList` directly.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder.itemViewType) {
                TYPE_NORMAL -> holder.listView.bindModel(chatList[position])
            }
        }
    }

    /**
     * `PAGE_NAME` names this page, and `newInstance` gives the fragment an empty arguments bundle.
     */
    companion object {
        val PAGE_NAME = "chat"
        fun newInstance(): ChatFragment {
            val fragment = ChatFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
