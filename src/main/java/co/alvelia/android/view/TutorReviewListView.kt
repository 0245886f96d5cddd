/*
 * Shows one tutor review as a list row with the reviewer's photo, name, relative time, star rating
 * and text. A tap on the photo or name opens the reviewer's profile. A tap elsewhere on the row
 * asks the hosting context to show the review dialog, but only when the reviewer is the current
 * user. The hosting context must implement TutorReviewListViewListener, or that cast fails.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.model.TutorReview
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils

import de.hdodenhof.circleimageview.CircleImageView

class TutorReviewListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {

    /**
     * Implemented by the context that hosts the list.
     */
    interface TutorReviewListViewListener {
        fun showReviewDialog(review: TutorReview? = null)
    }

    private var img: CircleImageView? = null
    private var name: TextView? = null
    private var time: TextView? = null
    private lateinit var ratingBar: RatingBar
    private var detail: TextView? = null

    private val mContext: Context = mView.context
    private lateinit var review: TutorReview

    init {
        mView.setOnClickListener(this)
    }

    fun bindModel(model: TutorReview) {
        review = model

        // The views are looked up again on every bind, not once in the constructor.
        img = itemView.findViewById(R.id.reviewImage)
        name = itemView.findViewById(R.id.reviewName)
        time = itemView.findViewById(R.id.reviewTime)
        ratingBar = itemView.findViewById(R.id.ratingBar)
        detail = itemView.findViewById(R.id.reviewDetail)

        ImageUtils.instance.setImageWithCache(img, model.user!!.imageUrl)
        name!!.text = model.user!!.name
        time!!.text = TimeUtils.relativeTimeDisplay(model.timeCreate)
        ratingBar.rating = model.rating
        detail!!.text = model.detail

        // The photo and name share this listener with the row, so onClick tells them apart by view
        // id.
        img!!.setOnClickListener(this)
        name!!.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Any other id is the row itself. The uid check limits the edit dialog to the review's own
        // author.
        when (view.id) {
            R.id.reviewImage, R.id.reviewName -> {
                // go to profile
                val intent = Intent(mContext, ProfileActivity::class.java)
                intent.putExtra("uid", review.user!!.uid)
                mContext.startActivity(intent)
            }
            else -> {
                // update review if it was written by the current user
                if (review.user!!.uid == MainActivity.uid) {
                    (mContext as TutorReviewListViewListener).showReviewDialog(review)
                }
            }
        }
    }
}
