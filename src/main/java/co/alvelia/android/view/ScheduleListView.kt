/*
 * Binds one schedule row, filling in the other party's name and picture, the start date, a price
 * line and an optional duration label. Taps go either to a profile screen or to the hosting
 * Context, which must implement TutorScheduleListViewListener. bindModel must run before any
 * click, because onClick reads the model, view mode and uid it stores. userView chooses whose
 * identity is shown: the tutor for a user, or the student or group for a tutor. history folds the
 * duration into the price line instead of using the time view and buttons.
 */
package co.alvelia.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Schedule
import co.alvelia.android.model.User
import co.alvelia.android.util.ImageUtils
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import java.text.NumberFormat
import org.joda.time.DateTime
import org.joda.time.Minutes

class ScheduleListView(private val mView: View): RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context
    private lateinit var ivProfile: CircleImageView
    private lateinit var tvName: TextView
    private lateinit var tvDate: TextView
    /**
     * tvTime, btnRoom and btnCancelSchedule are nullable and found with safe casts, since history
     * rows may not contain them; bindModel dereferences them only when history is false.
     */
    private var tvTime: TextView? = null
    private lateinit var tvPrice: TextView
    private var btnRoom: MaterialButton? = null
    private var btnCancelSchedule: AppCompatImageButton? = null
    /**
     * Key of the last entry iterated in model.users, used as the profile id for one-to-one
     * schedules.
     */
    private var uid: String? = null

    private var model: Schedule? = null
    private var isUserView = true


    interface TutorScheduleListViewListener {
        fun onEnterRoomClicked(schedule: Schedule)
        fun onCancelScheduleClicked(schedule: Schedule)
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    fun bindModel(model: Schedule, userView: Boolean, history: Boolean) {
        this.model = model
        this.isUserView = userView
        // Each pass overwrites uid, so only the last key seen is kept; with one user this is that
        // user's id.
        for (key in model.users!!.keys) { uid = key }

        ivProfile = mView.findViewById(R.id.ivProfile)
        tvName = mView.findViewById(R.id.tvName)
        tvDate = mView.findViewById(R.id.tvDate)
        tvTime = mView.findViewById<View>(R.id.tvTime) as? TextView
        tvPrice = mView.findViewById(R.id.tvPrice)
        btnRoom = mView.findViewById<View>(R.id.btnRoom) as? MaterialButton
        btnCancelSchedule = mView.findViewById<View>(R.id.btnCancelSchedule) as? AppCompatImageButton

        // Show name and image depend on user or tutor
        if (isUserView) {
            var tmpName = model.tutor!!.name
            if (model.isGroup!!) { tmpName += " (Group)" }
            tvName.text = tmpName
            ImageUtils.instance.setImageWithCache(ivProfile, model.tutor!!.imageUrl)
        } else {
            if (model.isGroup!!) {
                tvName.text = model.title
                ImageUtils.instance.setImageWithCache(ivProfile, model.imageUrl)
            } else {
                // Each pass overwrites the name and picture, so the last user iterated is the one
                // that stays shown.
                for (user in model.users!!.values) {
                    tvName.text = user.name
                    ImageUtils.instance.setImageWithCache(ivProfile, user.imageUrl)
                }
            }
        }

        // show the duration label if the length matches one of the time options
        val diffMins = Minutes.minutesBetween(DateTime(model.startDate), DateTime(model.endDate)).minutes
        var showMins = ""
        var priceString = ""
        // minutes and options are read as parallel lists: if the schedule length is found at index
        // i of minutes, the label is options[i]. For example, a 60-minute schedule at index 1
        // shows options[1], and no match leaves showMins empty.
        val timeOptionDisplayIndex = Contextor.getInstance().minutes.indexOf(diffMins)
        if (timeOptionDisplayIndex >= 0) { showMins = Contextor.getInstance().options[timeOptionDisplayIndex].toString() }

        // show price
        if (model.price == 0) {
            priceString = mContext.getString(R.string.free)
        } else {
            priceString = mContext.getString(R.string.schedulePrice, NumberFormat.getInstance().format(model.price))
        }

        // Upcoming rows use the separate time view and buttons, and the cancel button is hidden in
        // user view, so only the tutor side can cancel from here.
        if (!history) {
            tvTime!!.text = showMins
            tvTime!!.isVisible = showMins.isNotEmpty()
            btnRoom!!.setOnClickListener(this)
            btnCancelSchedule!!.isGone = userView
            btnCancelSchedule!!.setOnClickListener(this)
        } else {
            // History rows append the duration to the price, giving "<price>, <label>", or just
            // the price when no label matched.
            priceString += if (showMins.isNotEmpty()) { ", $showMins" } else { "" }
        }

        // The Joda pattern prints a two-digit day, a short month name, a four-digit year and
        // 24-hour time in brackets, using the default locale and zone.
        tvDate.text = DateTime(model.startDate).toString("dd MMM yyyy (HH:mm)")
        tvPrice.text = priceString

        ivProfile.setOnClickListener(this)
        tvName.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // In user view a tap opens the tutor's page. In tutor view it opens the student's
            // profile only for one-to-one schedules, and group schedules ignore the tap.
            R.id.ivProfile, R.id.tvName -> {
                if (isUserView) { // goto tutor profile
                    val intent = Intent(mContext, TutorActivity::class.java)
                    intent.putExtra("tutorId", model!!.tutorId)
                    mContext.startActivity(intent)
                } else { // goto user profile (1t1 chat only)
                    if (!model!!.isGroup!!) {
                        val intent = Intent(mContext, ProfileActivity::class.java)
                        intent.putExtra("uid", uid)
                        mContext.startActivity(intent)
                    }
                }
            }
            R.id.btnRoom -> {
                // The Context is cast on each click, so a host that does not implement the
                // listener throws ClassCastException here.
                val listener = mContext as TutorScheduleListViewListener
                listener.onEnterRoomClicked(model!!)
            }
            R.id.btnCancelSchedule -> {
                val listener = mContext as TutorScheduleListViewListener
                listener.onCancelScheduleClicked(model!!)
            }
        }
    }
}
