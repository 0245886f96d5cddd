/*
 * Binds one row of language and level text and reports a tap anywhere on the row to the hosting
 * Context, which must implement SpeakListViewListener, passing the index stored by the last
 * bindModel call.
 */
package co.alvelia.android.view

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R

class SpeakListView(private val mView: View): RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context
    private lateinit var tvLanguage: TextView
    private lateinit var tvLevel: TextView
    private var index: Int? = null

    init { mView.setOnClickListener(this) }

    interface SpeakListViewListener {
        fun onLanguageClicked(index: Int)
    }

    fun bindModel(language: String, level: String, index: Int) {
        this.index = index
        tvLanguage = itemView.findViewById(R.id.tvLanguage)
        tvLevel = itemView.findViewById(R.id.tvLevel)
        tvLanguage.text = language
        tvLevel.text = level
    }

    override fun onClick(view: View) {
        val listener = mContext as SpeakListViewListener
        // index stays null until bindModel has run, so a tap before binding throws.
        listener.onLanguageClicked(index!!)
    }
}
