/*
 * Holds one cell of a date strip. The day name is always shown, and the date number is shown only
 * when it is non-empty, in deep orange for today and black otherwise. hide() removes both views
 * for cells that must stay blank.
 */
package co.alvelia.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R

@SuppressLint("SetTextI18n")
class TutorDateListView(private val mView: View): RecyclerView.ViewHolder(mView) {
    private val mContext: Context = mView.context
    private lateinit var tvDay: TextView
    private lateinit var tvDate: TextView

    init {
        tvDay = itemView.findViewById(R.id.tvDay)
        tvDate = itemView.findViewById(R.id.tvDate)
    }

    fun bindModel(dayOfWeek: String, dateNumber: String, isToday: Boolean) {
        // Visibility is set again on every bind because a recycled holder may still be hidden by
        // an earlier hide() call.
        tvDay.isVisible = true
        tvDay.text = dayOfWeek
        tvDate.isVisible = dateNumber.isNotEmpty()
        if (dateNumber.isNotEmpty()) {
            tvDate.setTextColor(ContextCompat.getColor(mContext, if (isToday) R.color.colorDeepOrange else R.color.colorBlack))
            tvDate.text = dateNumber
        }

    }

    fun hide() {
        tvDay.isGone = true
        tvDate.isGone = true
    }
}
