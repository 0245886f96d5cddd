/*
 * Row holder showing one country title. A tap anywhere on the row passes that title to the hosting
 * Context, which must implement CountryListViewListener, or the cast throws.
 */
package co.alvelia.android.view

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R

class CountryListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context
    private var title : String? = null
    private lateinit var tvTitle : TextView

    init {
        mView.setOnClickListener(this)
    }

    interface CountryListViewListener {
        fun onCountryClicked(nationality: String)
    }

    fun bindModel(title: String) {

        this.title = title

        tvTitle = itemView.findViewById(R.id.tvTitle)
        tvTitle.text = title

    }



    override fun onClick(view: View) {
        val listener = mContext as CountryListViewListener
        // title!! throws if the row is tapped before bindModel has run.
        listener.onCountryClicked(title!!)
    }

}
