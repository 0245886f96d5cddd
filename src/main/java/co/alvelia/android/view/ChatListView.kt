/*
 * RecyclerView row holder for one chat in the chat list. bindModel fills the name, image, time and
 * last message, and styles the row by the read flag of the current user's entry (keyed by
 * MainActivity.uid). It also stores chatId and receiverId, which the click and long-click handlers
 * read later, so a row must be bound before it is tapped. A tap opens MessageActivity for that
 * chat. A long press offers Block and, after confirmation, sets isBlock for the current user in
 * one multi-path Firebase Realtime Database update.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Message.MessageActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Chat
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils

import de.hdodenhof.circleimageview.CircleImageView

import com.google.firebase.database.FirebaseDatabase

import org.joda.time.DateTime

class ChatListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener, View.OnLongClickListener {
    private val mContext: Context = mView.context
    /**
     * Set on each bind. It is sent as the "uid" extra on tap and builds every block path on long
     * press.
     */
    private var chatId: String? = null
    lateinit var profileName: TextView
    lateinit var lastActive: TextView
    lateinit var lastMessage: TextView
    lateinit var profileImage: CircleImageView
    /**
     * Holds the other participant's key in a one-to-one chat. It stays null for groups, or when no
     * other participant is found, so blocking then skips that participant's newChats copy.
     */
    private var receiverId : String? = null

    init {
        mView.setOnClickListener(this)
        mView.setOnLongClickListener(this)
    }

    /**
     * The views are looked up again on every bind. Both users!! and user!! throw if the users map
     * is missing or has no entry for the current user.
     */
    fun bindModel(model: Chat) {

        chatId = model.uid

        profileName = mView.findViewById(R.id.profileName)
        lastActive = mView.findViewById(R.id.lastActive)
        lastMessage = mView.findViewById(R.id.lastMessage)
        profileImage = mView.findViewById(R.id.profileImage)
        val users = model.users!!
        val user = users[MainActivity.uid]

        // Unread rows show all three texts bold black. Read rows show normal weight, with the last
        // message in colorBtnDefault and the other two in black.
        val isRead = user!!.isRead
        if (isRead) {
            setTextViewChat(profileName, isRead = true, isMessage = false)
            setTextViewChat(lastActive, isRead = true, isMessage = false)
            setTextViewChat(lastMessage, isRead = true, isMessage = true)
        } else {
            setTextViewChat(profileName, isRead = false, isMessage = false)
            setTextViewChat(lastActive, isRead = false, isMessage = false)
            setTextViewChat(lastMessage, isRead = false, isMessage = true)
        }

        // Reset before each bind because holders are reused; otherwise a group row could keep the
        // previous chat's receiver for blocking.
        receiverId = null
        if (!model.isGroup) {
            // The other participant of a one-to-one chat
            val otherEntry = users.entries.firstOrNull { it.key != MainActivity.uid }

            // With no other key in the map, the image and name are not set here, so the row keeps
            // whatever it showed before.
            if (otherEntry != null) {
                val otherUid = otherEntry.key
                val otherUser = otherEntry.value
                ImageUtils.getInstance().setImageWithCache(profileImage, otherUser.imageUrl)

                profileName.text = otherUser.name
                receiverId = otherUid
            }
        } else {
            // A group with an empty imageUrl falls back to a fixed logo; imageUrl!! throws if the
            // URL is null.
            val imageUrl = if (model.imageUrl!!.isEmpty()) "https://chatapp.example/images/logo.png" else model.imageUrl
            ImageUtils.getInstance().setImageWithCache(profileImage, imageUrl)
            var groupName = model.title
            if(model.isGroup)
                // For example, title "Team" with peopleCount 5 shows "Team (5)".
                groupName = "$groupName (${model.peopleCount})"
            profileName.text = groupName
        }


        // Activity within the last 24 hours shows a clock time such as "14:05". Anything older is
        // formatted by TimeUtils.relativeTimeDisplay.
        val dayAgo = DateTime().minusDays(1)
        val lastActiveTime = DateTime(model.lastActive)

        if (dayAgo <= lastActiveTime) {
            lastActive.text = lastActiveTime.toString("HH:mm")
        } else {
            val relativeTime = TimeUtils.relativeTimeDisplay(model.lastActive)
            lastActive.text = relativeTime
        }

        lastMessage.text = model.lastMessage

    }

    private fun setTextViewChat(tv: TextView, isRead: Boolean, isMessage: Boolean) {
        if (isRead) {
            tv.setTextColor(ContextCompat.getColor(mContext, if (isMessage) R.color.colorBtnDefault else R.color.colorBlack))
            tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
        } else {
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack))
            tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
        }

    }

    override fun onClick(v: View) {
        val intent = Intent(mContext, MessageActivity::class.java)
        // The "uid" extra carries the chat id, not a user id.
        intent.putExtra("uid", chatId)
        mContext.startActivity(intent)
    }

    override fun onLongClick(v: View): Boolean {
        // The list has one item, so which == 0 is Block.
        Contextor.showListDialog(mContext, null, arrayOf<CharSequence>("Block")) { _, which ->
            when(which) {
                0 -> {
                    Contextor.showOKCancelDialog(mContext, "Are you sure? (This can't be undone)", { _, _ ->
                        val updateMap : MutableMap<String,Any> = HashMap()
                        // Marks the current user blocked in the shared chat and in their own
                        // newChats copy. The receiver's copy is added only when that receiver is
                        // known. updateChildren writes all paths in a single call.
                        updateMap["chats/$chatId/users/${MainActivity.uid}/isBlock"] = true
                        updateMap["newChats/${MainActivity.uid}/$chatId/users/${MainActivity.uid}/isBlock"] = true
                        if (receiverId != null) updateMap["newChats/${receiverId}/$chatId/users/${MainActivity.uid}/isBlock"] = true

                        FirebaseDatabase.getInstance().reference.updateChildren(updateMap)
                    })
                }
            }
        }
        // Returning true consumes the long press, so onClick does not also fire.
        return true
    }
}
