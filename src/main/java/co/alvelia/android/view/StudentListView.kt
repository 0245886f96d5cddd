/*
 * Binds one student row with picture and name, and shows a checkbox only on the
 * ChooseStudentActivity page. Changes to that checkbox are reported to the hosting Context through
 * StudentListViewListener. On the selection page, tapping anywhere on the row toggles the
 * checkbox, which fires the same listener; on other pages row taps do nothing. The adapter uses
 * setRecyclerCheckbox to restore a checked state, and on the selection page this also notifies the
 * listener whenever the state actually changes.
 */
package co.alvelia.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Message.ChooseStudentActivity
import co.alvelia.android.model.User
import co.alvelia.android.util.ImageUtils
import de.hdodenhof.circleimageview.CircleImageView

class StudentListView(private val mView: View): RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context
    lateinit var img: CircleImageView
    private lateinit var name: TextView
    private var checkbox: AppCompatCheckBox? = null
    private var user: User? = null
    private var page: String? = null

    init { mView.setOnClickListener(this) }

    @SuppressLint("InflateParams", "InvalidAnalyticsName")
    fun bindModel(model: User, page: String) {
        user = model
        this.page = page
        img = itemView.findViewById(R.id.iv_image)
        name = itemView.findViewById(R.id.name)
        checkbox = itemView.findViewById(R.id.checkbox)
        ImageUtils.instance.setImageWithCache(img, model.imageUrl)
        name.text = model.name
        if (page == ChooseStudentActivity.pageName) {
            checkbox!!.visibility = View.VISIBLE
            // The lambda reads the user field when it fires, so after a rebind it reports the user
            // currently bound.
            checkbox!!.setOnCheckedChangeListener { _, isChecked ->
                val listener = mContext as StudentListViewListener
                listener.onCheckCheckbox(isChecked, user)
            }
        } else {
            checkbox!!.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        if (v != checkbox) {
            if (page == ChooseStudentActivity.pageName) {
                // Flipping the state here triggers the checked-change listener, so a row tap and a
                // direct checkbox tap are reported the same way.
                checkbox!!.isChecked = !checkbox!!.isChecked
            }
        }
    }

    fun setRecyclerCheckbox(checked: Boolean?) {
        checkbox!!.isChecked = checked!!
    }

    interface StudentListViewListener {
        fun onCheckCheckbox(state: Boolean?, user: User?)
    }
}
