/*
 * Shows one chat conversation as a scrolling list fed by the realtime database node messages/<chat
 * id>. It listens live to the newest 20 messages and fetches older pages of 20 when the user
 * scrolls to the top. Message keys and models are kept in two parallel lists, and a sent text is
 * first appended with a null key, then dropped when the next server child arrives. The user's own
 * newChats entry for the chat supplies members, title, group flag and the typing flag, and reading
 * it triggers read-flag writes and a tutor lookup. Sending and schedule confirmation call the
 * "server" callable function with a queue field, while chat id, active and group flags live in the
 * shared companion object.
 */
package co.alvelia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Message.MessageActivity
import co.alvelia.android.activity.Tutor.ScheduleActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Chat
import co.alvelia.android.model.Message
import co.alvelia.android.model.Response
import co.alvelia.android.model.User
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils
import co.alvelia.android.view.MessageListView

import com.google.android.gms.tasks.Task
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

import org.joda.time.DateTime

/**
 * The fragment is also the click handler for its send and image buttons.
 */
class MessageFragment : BaseFragment(), View.OnClickListener {

    private var loading: FrameLayout? = null
    private var recyclerView: RecyclerView? = null
    private var sendButton: ImageButton? = null
    private var ivTyping: ImageView? = null
    private var inputChat: EditText? = null
    private var ibImage: ImageButton? = null

    /**
     * messageKey and messageData must stay the same length and order, so index i in both lists is
     * the same message. Adapter position is index + 1 because position 0 is the header row. A null
     * key marks a locally added message that the server has not yet returned.
     */
    private var db: DatabaseReference? = null
    /**
     * The base query: ordered by key, last `limit` children. The older-page load narrows it with
     * endAt.
     */
    private var msgRef: Query? = null
    private var messageKey: MutableList<String?>? = null
    private var messageData: MutableList<Message>? = null

    private var adapter: MessageAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    private var receiverUid: String? = null

    private var childEventListener: ChildEventListener? = null
    private var typingRef: ValueEventListener? = null
    private var isReady = false // this is to make sure new message need to update last read

    /**
     * msgLimit is how many messages should be loaded after the pages requested so far; it starts
     * at 20 and grows by 20 per older-page request. msgLoading stays true until the first child
     * arrives, so no page is requested before then.
     */
    private val limit = 20
    private var msgLimit = limit
    private var msgLoading = true
    private var msgFinish = false
    /**
     * loadNewMessage tells the observer whether the next data change came from prepending an older
     * page (false, keep the position) or from new messages (true, jump to the bottom).
     */
    private var loadNewMessage = true
    /**
     * Counts keys returned by an older-page query that were already in the list. endAt is
     * inclusive, so each page returns the current firstKey again.
     */
    private var duplicateKeyCount = 0
    /**
     * firstKey is the oldest loaded key and the anchor for the next endAt. tempMessageKey holds
     * the keys prepended by the last page, and its size sets the scroll target.
     */
    private var firstKey: String? = null
    private var tempMessageKey: ArrayList<String>? = null

    /**
     * users maps member uid to chat user and comes from the chat entry. It drives read flags,
     * typing writes and the member list sent with a schedule confirmation.
     */
    private var users: Map<String, Chat.ChatUser>? = null
    private var groupTitle: String? = null
    private var groupImageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // chatId lives in the companion, so setting it here replaces the value used by every
        // instance and by the static send methods.
        chatId = arguments!!.getString(KEY_CHAT_UID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_message, container, false)
        initInstances(rootView, savedInstanceState)
        return rootView
    }

    private fun initInstances(rootView: View, savedInstanceState: Bundle?) {
        // When either id is missing, nothing is set up and all views and references stay null.
        if (chatId != null && MainActivity.uid != null) {
            db = FirebaseDatabase.getInstance().reference

            loading = rootView.findViewById(R.id.loading)
            recyclerView = rootView.findViewById(R.id.listView)
            ivTyping = rootView.findViewById(R.id.ivTyping)
            inputChat = rootView.findViewById(R.id.inputChat)
            ibImage = rootView.findViewById(R.id.ibImage)
            sendButton = rootView.findViewById(R.id.submitChat)

            messageKey = ArrayList()
            messageData = ArrayList()
            adapter = MessageAdapter()
            layoutManager = LinearLayoutManager(activity)
            // Registered before the adapter is attached, so every notifyDataSetChanged goes
            // through the observer's scroll and read logic.
            adapter!!.registerAdapterDataObserver(observer)

            // Lays the list out from the bottom, so a short conversation sits against the input
            // field.
            layoutManager!!.stackFromEnd = true
            recyclerView!!.layoutManager = layoutManager
            recyclerView!!.isNestedScrollingEnabled = false
            recyclerView!!.adapter = adapter
            // The posted block runs after the first layout pass. Until then the observer does not
            // mark the chat read.
            recyclerView!!.post { isReady = true }
            recyclerView!!.addOnScrollListener(listener)

            inputChat!!.addTextChangedListener(preventEmptyText)
            ibImage!!.setOnClickListener(this)
            sendButton!!.setOnClickListener(this)
            // Stays unclickable until the text watcher sees non-blank input.
            sendButton!!.isClickable = false // default cannot send msg

            msgRef = db!!.child("messages/$chatId")
                    .orderByKey()
                    .limitToLast(limit)

            loadLastMessageList()
            setChatInfo()
        } else {
            // no chat id or no signed-in user
            Contextor.instance.showLongToast(getString(R.string.alertSomethingWrong))
        }
    }

    private fun loadLastMessageList() {
        // Prevents a second child listener on the same query.
        if (childEventListener != null) return

        childEventListener = msgRef!!.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                // The first delivered child replaces the spinner with the send button.
                loading!!.visibility = View.GONE
                sendButton!!.visibility = View.VISIBLE
                val model = dataSnapshot.getValue<Message>(Message::class.java)!!
                val key = dataSnapshot.key!!
                // A null prevChildKey means the child sorts first in the query window. It goes to
                // the front and becomes the paging anchor.
                if (prevChildKey == null) {
                    firstKey = key
                    messageKey!!.add(0, key)
                    messageData!!.add(0, model)
                } else {
                    // Only the first placeholder is removed per arriving child. For example, [a,
                    // b, null] plus child c after b becomes [a, b], then c is appended to give [a,
                    // b, c].
                    var destination = messageKey!!.indexOf(null) // remove the temporary message added by preMsg
                    if (destination > -1) {
                        messageKey!!.removeAt(destination)
                        messageData!!.removeAt(destination)
                    }
                    // If prevChildKey is not in the list, indexOf returns -1, so destination
                    // becomes 0 and the child is inserted at the front.
                    destination = messageKey!!.indexOf(prevChildKey) + 1
                    // Appending is needed when the predecessor is the last entry, since add(index)
                    // at size is handled by the plain add branch.
                    if (destination == messageData!!.size) {
                        messageKey!!.add(key)
                        messageData!!.add(model)
                    } else {
                        messageKey!!.add(destination, key)
                        messageData!!.add(destination, model)
                    }
                }
                // A full refresh reaches the observer, which scrolls to the newest message and may
                // mark the chat read.
                adapter!!.notifyDataSetChanged()
                // Clearing this on every added child also ends the initial loading state and
                // allows paging.
                msgLoading = false
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val updateKey = dataSnapshot.key
                val model = dataSnapshot.getValue<Message>(Message::class.java)

                // The key list is only searched here, never changed, so both lists keep the same
                // length.
                val indexUpdate = messageKey!!.indexOf(updateKey)
                messageData!!.set(indexUpdate, model!!)
                // Only this row is redrawn (position + 1 for the header), so the observer does not
                // jump the list to the newest message.
                adapter!!.notifyItemChanged(indexUpdate + 1)
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Reads from the current user's own copy of the chat under newChats. Called from initInstances
     * and again from onResume when the shared chatId was replaced.
     */
    private fun setChatInfo() {
        // loads the chat info once and keeps listening to the typing flag
        val chatRef = db!!.child("newChats/${MainActivity.uid}/$chatId")

        // Keeps the local cache of this node synced, so the single read below can be served from
        // it.
        chatRef.keepSynced(true)
        chatRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A detached fragment or a missing entry stops here, and no read flags, tutor
                // lookup or room are set.
                if (activity == null || !dataSnapshot.exists()) {
                    return
                }
                val chat = dataSnapshot.getValue<Chat>(Chat::class.java)
                if (chat != null) {
                    if (chat.users != null) {
                        users = chat.users
                        isGroup = chat.isGroup
                        // One-to-one chat: a tutor may schedule, and the other member becomes the
                        // receiver and the screen title.
                        if (!isGroup) {
                            if (MainActivity.isTutor) {
                                (activity as MessageActivity).setEnableScheduleButton()
                            }

                            // Each member other than the current user overwrites receiverUid, so
                            // with several members the last one iterated wins.
                            for ((key, value) in users!!) {
                                if (key != null && key != MainActivity.uid) {
                                    receiverUid = key
                                    (activity as MessageActivity).setMessageTitle(value.name!!)
                                }
                            }
                        } else {
                            // For a group with title "Physics" and peopleCount 4, the screen title
                            // becomes "Physics (4)".
                            groupTitle = chat.title
                            groupImageUrl = chat.imageUrl
                            var title = chat.title
                            if (chat.isGroup) {
                                title += " (" + chat.peopleCount + ")"
                            }
                            (activity as MessageActivity).setMessageTitle(title!!)

                            // Stores the admin member in the shared adminChatUserId; with several
                            // admins the last one iterated wins. The schedule button is enabled
                            // only when the admin is the current user.
                            for ((key, value) in users!!) {
                                if (value.isAdmin) {
                                    adminChatUserId = key
                                    if (key != null && key == MainActivity.uid) {
                                        (activity as MessageActivity).setEnableScheduleButton()
                                    }
                                }
                            }
                        }
                    }
                    // setChatRead is a no-op when users stayed null. The tutor lookup uses
                    // receiverUid or adminChatUserId set just above.
                    setChatRead()
                    loadProfileOptionIfNeed()
                    // The room is kept on MessageActivity and later sent with a schedule
                    // confirmation.
                    MessageActivity.room = chat.room!!
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

        // Attached once per fragment instance. Other members set this flag through their
        // setTyping.
        if (typingRef == null) {
            typingRef = chatRef.child("typing").addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Shows the typing indicator for true and hides it for false; a missing
                        // flag leaves the indicator as it was.
                        val typing = dataSnapshot.getValue(Boolean::class.java)!!
                        if (typing) {
                            ivTyping!!.visibility = View.VISIBLE
                        } else {
                            ivTyping!!.visibility = View.GONE
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
        }
    }

    /**
     * One updateChildren call marks the current user as read in chats/<id> and in every member's
     * newChats copy, including the user's own.
     */
    private fun setChatRead() {
        if (chatId != null && MainActivity.uid != null && users != null) {
            val updates = HashMap<String, Any>()

            // update read flag for current chatId
            updates["chats/$chatId/users/" + MainActivity.uid + "/isRead"] = true

            // update new chat users read flag
            for (uid in users!!.keys) {
                updates["newChats/$uid/$chatId/users/" + MainActivity.uid + "/isRead"] = true
            }

            db!!.updateChildren(updates)
        }
    }

    /**
     * Writes the flag into every other member's newChats entry. The text watcher calls this on
     * each text change, so each keystroke issues a write.
     */
    private fun setTyping(isTyping: Boolean) {
        if (chatId != null && users != null) {
            val updates = HashMap<String, Any>()
            for (uid in users!!.keys) {
                if (uid != MainActivity.uid) updates["newChats/$uid/$chatId/typing"] = isTyping
            }
            db!!.updateChildren(updates)
        }
    }

    /**
     * Sets the shared receiverTutorId to null for ADMIN_UID, to "" when no tutor document matches,
     * or otherwise to the first matching document id. Groups look up their admin; one-to-one chats
     * look up the other member.
     */
    private fun loadProfileOptionIfNeed() {
        if (receiverUid != null && receiverUid == ADMIN_UID) {
            receiverTutorId = null
            return
        }

        val memberUid = if (isGroup) adminChatUserId else receiverUid
        firestore
                .collection("tutors")
                .whereEqualTo("user.uid", memberUid)
                .get()
                .addOnSuccessListener { value ->
                    if (value.isEmpty) {
                        receiverTutorId = ""
                    } else {
                        // Only the first returned document is used.
                        for (document in value.documents) {
                            receiverTutorId = document.id
                            break
                        }
                    }
                }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.submitChat -> {
                // Sending is ignored until Contextor reports the user's data as ready.
                if (!Contextor.instance.isMyDataReady()) {
                    return
                }
                // Trimmed text is both shown locally and sent. The button is only clickable for
                // non-blank text.
                val detail = inputChat!!.text.toString().trim()
                // The placeholder is shown before the function call, and the returned Task is not
                // awaited.
                preMsg(detail)
                sendTextMessage(detail)
                inputChat!!.setText("")
                // Clearing the field already makes the watcher send false; this call repeats it.
                setTyping(false)
            }
            R.id.ibImage -> {
                ImageUtils.checkPhotoPermission(activity!!)
            }
        }
    }

    // shows the sent text right away as a temporary message without key
    private fun preMsg(detail: String) {
        val dt = DateTime()

        val readBy = HashMap<String, Boolean>()
        // The sender counts as having read the local copy.
        readBy[MainActivity.uid!!] = true

        val user = User()
        user.uid = MainActivity.uid
        user.name = MainActivity.username
        user.imageUrl = MainActivity.userimage

        val model = Message()
        model.detail = detail
        model.type = Message.TYPE_TEXT
        model.peopleCount = 3
        model.timeCreate = dt.toString(TimeUtils.DATE_FORMAT)
        model.readBy = readBy.toMap()
        model.user = user

        // The null key makes onBindViewHolder skip the readBy write and lets onChildAdded find and
        // drop this entry.
        messageKey!!.add(null)
        messageData!!.add(model)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * On every edit, this watcher sets the typing flag and the send button's state and icon.
     */
    private var preventEmptyText: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {} // do nothing
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            val newText = charSequence.toString()
            if (newText.trim().isEmpty()) {
                setTyping(false)
                sendButton!!.isClickable = false
                sendButton!!.setImageResource(R.drawable.ic_send_inactive)
            } else {
                setTyping(true)
                sendButton!!.isClickable = true
                sendButton!!.setImageResource(R.drawable.ic_send_active)
            }
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    /**
     * Requests an older page when the header row is fully at the top, no load is running and
     * paging is not finished.
     */
    internal var listener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rv, dx, dy)
            val firstItem = layoutManager!!.findFirstVisibleItemPosition()
            if (firstItem < 0) {
                return
            }
            val firstItemView = layoutManager!!.findViewByPosition(firstItem)!!
            if (firstItemView.top == 0 && firstItem == 0 && !msgFinish && !msgLoading) {
                msgLoading = true
                // Marks the coming data change as a prepend, so the observer keeps the reading
                // position.
                loadNewMessage = false
                // Example: with 20 loaded, limit 20 and no duplicates, 20 < 20 is false, so a page
                // is requested. If that page returns 6 keys, including the repeated firstKey, the
                // list holds 25, msgLimit is 40 and duplicates is 1. Next time 25 < 39, so paging
                // finishes.
                if (messageKey!!.size < msgLimit - duplicateKeyCount) {
                    msgFinish = true
                    // With msgFinish set, getItemViewType turns the header into the finish view.
                    adapter!!.notifyDataSetChanged() // to refresh the finish loading view
                    return
                }
                msgLimit += limit
                // endAt on the limitToLast query returns up to 20 keys ending at, and including,
                // the current firstKey.
                val olderRef = msgRef!!.endAt(firstKey)
                olderRef.keepSynced(true)
                olderRef.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // Children arrive in key order, so the first one is the oldest and
                                // becomes the next anchor.
                                var gotFirst = false
                                tempMessageKey = ArrayList()
                                val tempMessageData = ArrayList<Message>()
                                for (data in dataSnapshot.children) {
                                    val key = data.key
                                    val model = data.getValue<Message>(Message::class.java)
                                    if (!gotFirst) {
                                        firstKey = key
                                        gotFirst = true
                                    }
                                    // Skips keys already shown, at least the old anchor, and
                                    // counts them so the end-of-history check in the scroll
                                    // listener stays aligned.
                                    if (messageKey!!.indexOf(key) == -1) {
                                        tempMessageKey!!.add(data.key!!)
                                        tempMessageData.add(model!!)
                                    } else {
                                        duplicateKeyCount++
                                    }
                                }

                                // Prepending the page in its own order keeps the whole list sorted
                                // by key.
                                messageKey!!.addAll(0, tempMessageKey!!)
                                messageData!!.addAll(0, tempMessageData)
                                adapter!!.notifyDataSetChanged()
                                msgLoading = false
                            }

                            override fun onCancelled(databaseError: DatabaseError) {

                            }
                        })
            }
        }
    }

    /**
     * Called for notifyDataSetChanged, but not for notifyItemChanged, which reports a range change
     * instead.
     */
    internal var observer: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            // For new messages, jumps to the last item; itemCount includes the header. The chat is
            // marked read only while the screen is resumed and after the first layout.
            if (loadNewMessage) {
                recyclerView!!.scrollToPosition(adapter!!.itemCount - 1)
                if (isActive) {
                    if (isReady) setChatRead()
                }
            } else {
                // After a prepend of N messages, adapter position N is the newest prepended one.
                // Scrolling it to the top leaves the previously first message just below.
                loadNewMessage = true
                if (tempMessageKey != null)
                    layoutManager!!.scrollToPositionWithOffset(tempMessageKey!!.size, 0) // 0 is top
            }
        }
    }

    /**
     * Position 0 is a header that shows either a spinner or an empty finish view. Positions 1..n
     * show messages at index position - 1.
     */
    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {
        private val TYPE_MY_MESSAGE = 0
        private val TYPE_PEOPLE_MESSAGE = 1
        private val TYPE_LOADING = 2
        private val TYPE_FINISH = 3

        override fun getItemCount(): Int {
            // The header row is always counted, even with no messages.
            return if (messageData == null) 1 else 1 + messageData!!.size
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                // A conversation with fewer than 20 loaded messages never shows the spinner.
                return if (msgFinish || messageData!!.size < limit) TYPE_FINISH else TYPE_LOADING
            }

            // Messages whose author uid is the current user use the "my message" layout.
            return if (messageData!![getIndex(position)].user!!.uid == MainActivity.uid) TYPE_MY_MESSAGE else TYPE_PEOPLE_MESSAGE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageFragment.MessageAdapter.ViewHolder {
            if (viewType == TYPE_MY_MESSAGE || viewType == TYPE_PEOPLE_MESSAGE) {
                // Initialize a new View
                val layout = if (viewType == TYPE_MY_MESSAGE) R.layout.list_my_message else R.layout.list_people_message
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                return ViewHolder(view, viewType)
            } else if (viewType == TYPE_LOADING) {
                // The loading row is built in code as a progress bar centred in a full-width row.
                val layout = RelativeLayout(parent.context)
                val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)

                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                layout.addView(ProgressBar(parent.context), lp)
                return ViewHolder(layout, viewType)
            }

            // The finish header is an empty View.
            return ViewHolder(View(parent.context), viewType)
        }

        override fun onBindViewHolder(holder: MessageFragment.MessageAdapter.ViewHolder, position: Int) {
            if (holder.itemViewType == TYPE_MY_MESSAGE || holder.itemViewType == TYPE_PEOPLE_MESSAGE) {
                val key = messageKey!![getIndex(position)]
                val model = messageData!![getIndex(position)]
                holder.listView.bindModel(model, key)
                if (key != null) {// temporary messages have no key yet
                    // Each bind of a keyed message, including rebinds while scrolling, writes the
                    // user's read mark. The change then returns through onChildChanged.
                    db!!.child("messages/$chatId/$key/readBy/${MainActivity.uid}").setValue(true)
                }
            }

        }

        private fun getIndex(position: Int): Int {
            return position - 1
        }

        /**
         * Only the field that matches the view type is initialised. Reading another lateinit field
         * throws UninitializedPropertyAccessException.
         */
        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: MessageListView
            internal lateinit var progressBar: RelativeLayout
            internal lateinit var view: View

            init {
                if (viewType == TYPE_MY_MESSAGE || viewType == TYPE_PEOPLE_MESSAGE) {
                    listView = MessageListView(itemView)
                } else if (viewType == TYPE_LOADING) {
                    progressBar = itemView as RelativeLayout
                } else if (viewType == TYPE_FINISH) {
                    view = itemView
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // isActive is shared, so while paused the observer skips read updates.
        isActive = false
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        // A conversation opened on top took over the shared chat state; this one's is reloaded.
        if (chatId != arguments!!.getString(KEY_CHAT_UID)) {
            // Restores this fragment's chat id into the shared field before reloading the chat
            // info.
            chatId = arguments!!.getString(KEY_CHAT_UID)
            setChatInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the typing flag for the other members before the listeners are removed.
        setTyping(false)
        if (childEventListener != null) {
            msgRef!!.removeEventListener(childEventListener!!)
        }
        if (typingRef != null) {
            // The typing path is rebuilt from the current chatId and must match the path the
            // listener was attached to.
            db!!.child("newChats/${MainActivity.uid}/$chatId/typing").removeEventListener(typingRef!!)
        }
    }

    /**
     * The fields here are shared by every instance and by the static send methods.
     */
    companion object {
        const val ADMIN_UID = "adminuidabcd1234"

        private const val KEY_CHAT_UID = "chatUid"

        fun newInstance(chatId: String): MessageFragment {
            val mFragment = MessageFragment()
            val mBundle = Bundle()
            mBundle.putString(KEY_CHAT_UID, chatId)
            mFragment.arguments = mBundle
            return mFragment
        }

        /**
         * Messages are sent to whichever chat last set this field.
         */
        var chatId: String? = null
        var isActive = false
        var receiverTutorId: String? = null
        var adminChatUserId: String? = null
        var isGroup = false

        /**
         * Text, image and schedule messages all pass through sendMessage, each with its own type
         * and detail text.
         */
        fun sendTextMessage(detail: String): Task<HttpsCallableResult> {
            return sendMessage(detail, Message.TYPE_TEXT)
        }

        fun sendImageMessage(imageUrl: String): Task<HttpsCallableResult> {
            return sendMessage("Sent an image", Message.TYPE_IMAGE, imageUrl, null)
        }

        fun sendScheduleMessage(schedule: Map<*, *>): Task<HttpsCallableResult> {
            return sendMessage("Sent a schedule", Message.TYPE_SCHEDULE, null, schedule)
        }

        /**
         * Builds the payload with the sender from MainActivity, the shared chatId and queue
         * "sendMessage". The type is compared ignoring case to add imageUrl or schedule, each of
         * which must be non-null for its type.
         */
        private fun sendMessage(detail: String, type: String, imageUrl: String? = null, schedule: Map<*, *>? = null): Task<HttpsCallableResult> {
            val user = HashMap<String, Any?>()
            user["imageUrl"] = MainActivity.userimage!!
            user["name"] = MainActivity.username!!
            user["uid"] = MainActivity.uid

            val data = HashMap<String, Any?>()
            data["detail"] = detail
            data["type"] = type
            data["chatUid"] = chatId!!
            data["user"] = user
            data["queue"] = "sendMessage"
            if (type.equals(Message.TYPE_IMAGE, ignoreCase = true)) {
                data["imageUrl"] = imageUrl!!
            } else if (type.equals(Message.TYPE_SCHEDULE, ignoreCase = true)) {
                data["schedule"] = schedule!!
            }

            return FirebaseFunctions.getInstance()
                    .getHttpsCallable("server")
                    .call(data)
        }
    }

    /**
     * Confirms a schedule message. It reads the current user's document, checks coins against the
     * price, builds the member list and calls the server function with queue "confirmSchedule". On
     * success it opens ScheduleActivity and finishes the host activity.
     */
    fun setTutorSchedule(messageId: String, model: Message) {
        firestore.document("users/" + MainActivity.uid!!)
                .get()
                .addOnSuccessListener { it ->
                    val data = it.toObject(User::class.java)
                    if (data == null) {
                        Contextor.instance.showToast(getString(R.string.alertSomethingWrong))
                        return@addOnSuccessListener
                    }
                    // For example, 50 coins against a price of 80 shows the booking-failed toast
                    // and sends nothing.
                    if (data.coins!! < model.price!!) {
                        Contextor.instance.showToast( getString(R.string.alertBookingFailed))
                        return@addOnSuccessListener
                    }

                    val message = HashMap<String, Any>()
                    message["imageUrl"] = model.user!!.imageUrl!!
                    message["name"] = model.user!!.name!!
                    message["uid"] = model.user!!.uid!!

                    val users = HashMap<String, Map<*, *>>()
                    for ((key, value) in this@MessageFragment.users!!) {
                        // Every member except the schedule's author is listed, and "buyer" is true
                        // only for the current user.
                        if (key != null && key != model.user!!.uid) {
                            val user = HashMap<String, Any>()
                            user["imageUrl"] = value.imageUrl!!
                            user["name"] = value.name!!
                            user["uid"] = key
                            user["score"] = 0
                            user["buyer"] = key == MainActivity.uid
                            users[key] = user
                        }
                    }

                    val rawData = HashMap<String, Any?>()
                    rawData["chatId"] = chatId!!
                    rawData["messageId"] = messageId
                    rawData["room"] = MessageActivity.room
                    rawData["isGroup"] = isGroup
                    rawData["users"] = users
                    rawData["userId"] = MainActivity.uid
                    rawData["queue"] = "confirmSchedule"
                    // Group confirmations also carry the group title and image.
                    if (isGroup) {
                        rawData["title"] = groupTitle!!
                        rawData["imageUrl"] = groupImageUrl!!
                    }

                    // The loading view is hidden in the completion listener, whatever the outcome.
                    showLoading()
                    FirebaseFunctions.getInstance()
                            .getHttpsCallable("server")
                            .call(rawData)
                            .addOnCompleteListener { task ->
                                hideLoading()
                                // The user may have left the screen while the call ran.
                                if (activity == null) return@addOnCompleteListener
                                // A failed call shows the exception's message in a dialog.
                                if (!task.isSuccessful) {
                                    Contextor.showOKDialog(activity!!, task.exception!!.localizedMessage)
                                    return@addOnCompleteListener
                                }

                                val json = task.result!!.data!!
                                // Response wraps the returned data. A false success shows its
                                // error message instead of opening the schedule.
                                val response = Response(json)
                                if (!response.success) {
                                    Contextor.showOKDialog(activity!!, response.error!!.message)
                                    return@addOnCompleteListener
                                }
                                val intent = Intent(activity, ScheduleActivity::class.java)
                                intent.putExtra("userView", true)
                                startActivity(intent)

                                // Closes the conversation screen once ScheduleActivity has been
                                // started.
                                if (activity != null) activity!!.finish()

                            }
                }
    }

}
