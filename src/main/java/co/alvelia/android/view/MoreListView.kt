/*
 * Binds one `More` menu row and turns a tap on it into an action chosen by the row's uid.
 * `bindModel` looks up the row's views, fills icon, title and detail, styles the detail, and
 * registers this holder as the wrapper's click listener. `onClick` then switches on the id that
 * `bindModel` stored. Most branches start an activity. The "tutor" and "form" branches read
 * `MainActivity.me`, so it must be set before a tap. The "logout" branch casts the context to
 * `MainActivity`, so the row must be shown inside one.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Base.PhoneDialogActivity
import co.alvelia.android.activity.Base.WebViewActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.PremiumInstructorActivity
import co.alvelia.android.activity.Profile.SettingActivity
import co.alvelia.android.activity.Tutor.PaymentActivity
import co.alvelia.android.activity.Tutor.ScheduleActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.activity.Tutor.TutorFormActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.More

class MoreListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context

    /**
     * Uid of the last bound model; `onClick` reads it, so the action always matches the most
     * recent bind.
     */
    private var id: String? = null
    private lateinit var wrapper: LinearLayout
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var detail: TextView

    fun bindModel(model: More) {
        this.id = model.uid

        // Lookups run on every bind because the holder is reused for different rows.
        wrapper = itemView.findViewById(R.id.wrapper)
        icon = itemView.findViewById(R.id.icon)
        title = itemView.findViewById(R.id.title)
        detail = itemView.findViewById(R.id.detail)

        icon.setImageResource(model.icon)
        title.text = model.title
        // A null detail is shown as empty text, so a recycled row never keeps the previous row's
        // detail.
        detail.text = model.detail ?: ""

        // Both branches set colour, typeface and size, so a row reused after showing "tutor" falls
        // back to the default style.
        if (id == "tutor") {
            detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorDeepOrange))
            detail.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        } else {
            detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextDefault))
            detail.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        // Only the wrapper takes clicks, not the whole item view.
        wrapper.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // An id matching no branch does nothing. The "logout" branch asks for confirmation first
        // and calls `logout()` only on the positive button.
        when (id) {
            "tutor" -> {
                // A user with no `tutorId` gets a generic error toast instead of the tutor screen.
                if (MainActivity.me!!.tutorId != null) {
                    val intent = Intent(mContext, TutorActivity::class.java)
                    intent.putExtra("tutorId", MainActivity.me!!.tutorId)
                    mContext.startActivity(intent)
                } else {
                    Contextor.instance.showToast(mContext.getString(R.string.alertSomethingWrong))
                }
            }

            "form" -> {
                // Birthday is checked before phone, and either missing value stops the flow. For
                // example, a set birthday with an empty phone opens `PhoneDialogActivity` and the
                // rules dialog is not shown.
                if (MainActivity.me!!.birthday == null || MainActivity.me!!.birthday!!.isEmpty()) {
                    Contextor.showOKDialog(mContext, mContext.getString(R.string.birthdayIsRequired))
                    return
                } else if (MainActivity.me!!.phone == null || MainActivity.me!!.phone!!.isEmpty()) {
                    mContext.startActivity(Intent(mContext, PhoneDialogActivity::class.java))
                    return
                }

                // Position 0 ("Read") opens the rules page in a web view; any other position, here
                // 1 ("Accept"), opens the tutor form.
                Contextor.showListDialog(mContext, "Instructor Rules?", arrayOf<CharSequence>("Read", "Accept")) { _, position ->
                    when (position) {
                        0 -> mContext.startActivity(
                                Intent(mContext, WebViewActivity::class.java).putExtra(
                                        "title",
                                        mContext.getString(R.string.tutor_rule_title)
                                ).putExtra(
                                        "url",
                                        "https://tutorapp.example/instructors/rule"
                                )
                        )
                        else -> mContext.startActivity(
                                Intent(
                                        mContext,
                                        TutorFormActivity::class.java
                                )
                        )
                    }

                }
            }

            "classroom" -> mContext.startActivity(Intent(mContext, ScheduleActivity::class.java))

            "payment" -> mContext.startActivity(Intent(mContext, PaymentActivity::class.java))

            "settings" -> mContext.startActivity(Intent(mContext, SettingActivity::class.java))

            "logout" -> AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.confirmLogout))
                    .setPositiveButton(mContext.getString(R.string.logout)) { _, _ -> (mContext as MainActivity).logout() }
                    .setNegativeButton(mContext.getString(R.string.cancel), null)
                    .show()
            "premium" -> mContext.startActivity(Intent(mContext, PremiumInstructorActivity::class.java))
            else -> { }
        }
    }
}
