/*
 * Shows one time slot cell with text and a background color. A tap reports the cell's bound
 * position to the hosting context, which must implement TutorTimeListViewListener.
 */
package co.alvelia.android.view

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R

class TutorTimeListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {

    interface TutorTimeListViewListener {
        fun onTimeClicked(position: Int)
    }

    private lateinit var tvTime: TextView

    private var index: Int? = null

    private val mContext: Context = mView.context
    init {
        mView.setOnClickListener(this)
    }

    /**
     * The color is a color resource id, resolved through the context. Null text shows as empty.
     */
    fun bindModel(position: Int, color: Int, text: String? = null) {
        index = position

        tvTime = itemView.findViewById(R.id.tvTime)
        tvTime.text = text ?: ""
        tvTime.setBackgroundColor(ContextCompat.getColor(mContext, color))
    }

    override fun onClick(v: View) {
        val callback = mContext as TutorTimeListViewListener
        // Throws if the cell is tapped before bindModel has set the index.
        callback.onTimeClicked(index!!)
    }
}
