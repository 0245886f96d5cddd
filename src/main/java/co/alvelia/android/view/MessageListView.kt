/*
 * Binds one chat message into a RecyclerView row and reacts to taps on it. bindModel stores the
 * message, looks up the row's views and checks the sender uid against MainActivity.uid. An own
 * message gets a read marker and someone else's gets their avatar. handleMessageType then shows
 * text, a photo or a schedule offer with a booking button. Button and photo taps go to the hosting
 * Context, while avatar taps, long presses and row taps are handled here. bindModel must run
 * before any click, because message and the lateinit views are only set there.
 */
package co.alvelia.android.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.fragment.MessageFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Message
import co.alvelia.android.util.ImageUtils
import de.hdodenhof.circleimageview.CircleImageView
import org.joda.time.DateTime
import org.joda.time.Minutes

/**
 * The whole row is registered as a click target once, at construction. Child views are wired again
 * on every bind.
 */
class MessageListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener, View.OnLongClickListener {
    private val mContext: Context = mView.context

    /**
     * Recomputed on each bind and read later by handleMessageType, so it must be set before that
     * call.
     */
    private var myMessage: Boolean = false
    /**
     * The key passed to bindModel, handed back unchanged through onScheduleButtonClicked.
     */
    private var messageId: String? = null
    private lateinit var message: Message

    private lateinit var layoutText: LinearLayout
    private lateinit var layoutButton: FrameLayout
    private lateinit var tvText: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvScheduleText: TextView
    /**
     * tvRead is looked up only for own messages and ivProfileImage only for others, so each is
     * touched only on its own branch.
     */
    private lateinit var tvRead: TextView
    private lateinit var ivPhoto: ImageView
    private lateinit var ivProfileImage: CircleImageView

    /**
     * The hosting Context must implement this, since onClick casts mContext to it before
     * dispatching any click.
     */
    interface MessageListViewListener {
        fun onScheduleButtonClicked(messageId: String?, model: Message)
        fun onPhotoClicked(imageUrl: String?)
    }
    init {
        mView.setOnClickListener(this)
    }
    /**
     * Requires model.user and its uid to be non-null, because both are dereferenced with !! below.
     */
    fun bindModel(model: Message, key: String?){
        this.messageId = key
        this.message = model

        layoutText = mView.findViewById(R.id.textWrapper)
        tvText = mView.findViewById(R.id.text)
        tvTime = mView.findViewById(R.id.time)
        layoutButton = mView.findViewById(R.id.button)
        tvScheduleText = mView.findViewById(R.id.scheduleText)
        ivPhoto = mView.findViewById(R.id.photo)


        layoutButton.setOnClickListener(this)
        ivPhoto.setOnClickListener(this)
        tvText.setOnClickListener(this)
        tvText.setOnLongClickListener(this)

        if (model.user!!.uid!!.equals(MainActivity.uid, ignoreCase = true)) {// is me ?
            myMessage = true
            tvRead = mView.findViewById(R.id.read)
            handleRead()

        } else {
            myMessage = false
            ivProfileImage = mView.findViewById(R.id.profileImage)

            ImageUtils.getInstance().setImageWithCache(ivProfileImage, model.user!!.imageUrl)
            ivProfileImage.setOnClickListener(this)
        }
        // Runs after myMessage is set, because the schedule branch uses it to decide whether the
        // button is clickable.
        handleMessageType()

        val  dateTime = DateTime(model.timeCreate)

        // The pattern gives a two-digit day, short month name, four-digit year and 24-hour time.
        tvTime.text = dateTime.toString("dd MMM yyyy HH:mm")

    }

    private fun handleMessageType() {
        val type = message.type
        if (type == Message.TYPE_TEXT) {
            layoutText.visibility = View.VISIBLE
            ivPhoto.visibility = View.GONE
            layoutButton.visibility = View.GONE
            tvText.text = message.detail
        } else if (type == Message.TYPE_IMAGE) {
            layoutText.visibility = View.GONE
            ivPhoto.visibility = View.VISIBLE
            layoutButton.visibility = View.GONE
            ImageUtils.getInstance().setImageWithCache(ivPhoto, message.imageUrl)
        } else if (type == Message.TYPE_SCHEDULE) {
            layoutText.visibility = View.VISIBLE
            ivPhoto.visibility = View.GONE
            layoutButton.visibility = View.VISIBLE

            // The offer length in whole minutes is matched against Contextor's minutes list, and
            // the label at the same index in options is shown. For example, 10:00 to 11:30 gives
            // 90, and if 90 sits at index 2, options[2] is used. With no match, the notSpecified
            // text is shown.
            val minutes = Minutes.minutesBetween(DateTime(message.startDate), DateTime(message.endDate))
            val minutesValue : Int = minutes.minutes
            val index = Contextor.getInstance().minutes.indexOf(minutesValue)
            var duration = mContext.getString(R.string.notSpecified)
            if(index >= 0){
                duration = Contextor.getInstance().options[index].toString()
            }

            val title =  mContext.getString(if (message.group) R.string.confirmGroupTitle else R.string.confirmTitle)
            val dateTime = mContext.getString(R.string.confirmStart,DateTime(message.startDate).toString("dd/MM/yy (HH:mm)"))
            val durationText = mContext.getString(R.string.confirmEnd,duration)

            val priceAmount : String
            // A price of 0 shows the free label. Otherwise the price's toString is followed by "
            // Coins", so 50 becomes "50 Coins".
            if(message.price != null && message.price == 0){
                priceAmount = mContext.getString(R.string.free)
            } else{
                priceAmount = message.price.toString()+" Coins"
            }
            val price = mContext.getString(R.string.confirmPrice,priceAmount)

            var days  = ""
            var classCountText = ""
            // Group offers list their days joined by ", " on a separate line and append the class
            // count after the price, e.g. " (8 " plus the classes string plus ")".
            if(message.group){
                var totalDay = 0
                for (d in message.days) {
                    if(totalDay > 0) days += ", "
                    // day names are string resources looked up by their key
                    days += mContext.getString(mContext.resources.getIdentifier(d, "string", Contextor.getInstance().context?.packageName))
                    totalDay++
                }
                // totalDay counts entries in message.days, so any seven entries show the everyday
                // label.
                if(totalDay == 7) days = mContext.getString(R.string.everyday)
                days = "\n" + mContext.getString(R.string.confirmDay,days)
                classCountText = " ("+message.totalClass+ ' '+ mContext.getString(R.string.classes)+')'

            }
            // The body reads title, the optional days line, start time, duration, and price with
            // the optional class count.
            val textBody = title+days+"\n"+dateTime+"\n"+durationText+"\n"+price+classCountText
            tvText.text = textBody
            tvScheduleText.text = mContext.getString(if (message.isClosed) R.string.bookedButton else R.string.bookButton)
            // The sender can never book their own offer. Other users can tap only while the offer
            // is not closed, and the closed state also switches to the white-filled style.
            if(myMessage){
                layoutButton.isClickable = false
            } else {
                layoutButton.isClickable = !message.isClosed

                if (message.isClosed) {
                    layoutButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_white_fill));
                    tvScheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))

                } else {
                    layoutButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_light_blue));
                    tvScheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))


                }
            }
        }
    }
    /**
     * Called only for own messages. When peopleCount is exactly 2, the message counts as read once
     * any uid other than the current user has a true flag. Otherwise every true flag is counted,
     * e.g. {me:true, a:true, b:false} gives 2 and shows "Read 1". readBy must be non-null.
     */
    private fun handleRead(){
        if(message.peopleCount != null && message.peopleCount!! == 2){ // single chat
            var isRead = false
            for ((uid, value) in message.readBy!!) {
                if(!uid.equals(MainActivity.uid,ignoreCase = true)&&value){
                    isRead = true
                    break
                }
            }
            if(isRead){
                tvRead.visibility = View.VISIBLE
                tvRead.text = "Read"
            } else {
                tvRead.visibility = View.GONE
            }

        } else {// group chat
            var readCount = 0
            for ((uid,_) in message.readBy!!) {
                if(message.readBy!![uid]!!){
                    readCount++;
                }
            }
            // the sender's own read flag is not counted
            if(readCount > 1){
                tvRead.visibility = View.VISIBLE
                tvRead.text = "Read "+(readCount-1)
            } else {
                tvRead.visibility = View.GONE
            }
        }
    }
    /**
     * Dispatches by view id. The row itself, and any id not listed, toggles the timestamp between
     * shown and hidden.
     */
    override fun onClick(v: View) {
        val listener = mContext as MessageListViewListener

        when(v.id){
            R.id.button -> listener.onScheduleButtonClicked(messageId,message)
            R.id.photo -> listener.onPhotoClicked(message.imageUrl)
            R.id.text -> {
            }
            R.id.profileImage -> {
                // Without a tutor id (e.g. the admin) the sender's profile opens.
                showProfileOptionIfNeed(MessageFragment.receiverTutorId ?: "")
            }
            else -> tvTime.visibility = if(tvTime.visibility == View.GONE) View.VISIBLE else View.GONE
        }

    }
    /**
     * A Tutor/Profile choice is offered only when a tutor id is present and either the chat is not
     * a group or the sender is the group's admin chat user. Choice 0 opens TutorActivity with that
     * tutor id. The other choice, like the fallback path, opens ProfileActivity for the sender's
     * uid.
     */
    private fun showProfileOptionIfNeed(tutorId : String){
        if( !TextUtils.isEmpty(tutorId) && (!MessageFragment.isGroup || message.user!!.uid == MessageFragment.adminChatUserId)) {

            val options = arrayOf<CharSequence>("Tutor", "Profile")
            Contextor.showListDialog(mContext, "Where to go", options) { _, which ->
                if (which == 0) {
                    val i = Intent(mContext, TutorActivity::class.java)
                    i.putExtra("tutorId", tutorId)
                    mContext.startActivity(i)
                } else {
                    val i = Intent(mContext, ProfileActivity::class.java)
                    i.putExtra("uid", message.user!!.uid)
                    mContext.startActivity(i)
                }
            }
        } else {
            val i = Intent(mContext, ProfileActivity::class.java)
            i.putExtra("uid", message.user!!.uid)
            mContext.startActivity(i)
        }

    }

    /**
     * Only tvText is registered for long press, so this copies whatever it currently shows, which
     * for a schedule offer is the assembled summary. Returning true consumes the press so no click
     * follows.
     */
    override fun onLongClick(view: View): Boolean {
        val options = arrayOf<CharSequence>("Copy Text")
        Contextor.showListDialog(mContext, null, options) { _, which ->
            if (which == 0) {
                val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("message", tvText.text.toString())
                clipboard.setPrimaryClip(clip)
                Contextor.getInstance().showToast("Copy to clipboard")
            }
        }
        return true
    }

}
