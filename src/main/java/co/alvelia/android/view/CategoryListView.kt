/*
 * Holds one row in a RecyclerView list of category subjects. bindModel fills in the subject's
 * title, its count of available tutors and its cached image, and keeps the subject and category. A
 * click on the row reports that category and subject id to the view's Context, which must
 * implement CategoryListViewListener.
 */
package co.alvelia.android.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.model.CategorySubject
import co.alvelia.android.util.ImageUtils

class CategoryListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context
    /**
     * These are set only in bindModel, so a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var category: String
    private lateinit var subject: CategorySubject

    init {
        mView.setOnClickListener(this)
    }

    fun bindModel(subject: CategorySubject, category: String) {
        this.category = category
        this.subject = subject

        val imageView: ImageView = itemView.findViewById(R.id.imageView_subjectImage)
        val titleView: TextView = itemView.findViewById(R.id.textView_subjectTitle)
        val countView: TextView = itemView.findViewById(R.id.tvCount)

        titleView.text = MainFragment.subjectTitle(subject.id)
        countView.text = subject.tutorAvailable.toString()

        ImageUtils.getInstance().setImageWithCache(imageView, subject.imageUrl)
    }

    override fun onClick(v: View) {
        // The cast throws ClassCastException if the context does not implement the listener.
        val listener = mContext as CategoryListViewListener
        listener.onCategoryClicked(category, subject.id)
    }

    interface CategoryListViewListener {
        fun onCategoryClicked(category: String, subject: String)
    }

}
