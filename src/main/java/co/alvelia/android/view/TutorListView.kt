/*
 * Shows one tutor as a list row: name, photo, nationality image, subject title, location, average
 * rating, review count and lowest rate. All views are looked up once when the holder is built.
 * bindModel fills them and stores the tutor and focus subject. A tap on the row reads those stored
 * values, so bindModel must have run before onClick.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.model.Tutor
import co.alvelia.android.util.ImageUtils

import de.hdodenhof.circleimageview.CircleImageView

import java.text.NumberFormat

class TutorListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {

    private val ivProfile = itemView.findViewById<CircleImageView>(R.id.ivProfile)
    private val ivNation = itemView.findViewById<AppCompatImageView>(R.id.ivNation)
    private val tvName = itemView.findViewById<TextView>(R.id.tvName)
    private val tvRate = itemView.findViewById<TextView>(R.id.tvRate)
    private val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
    private val tvLocation = itemView.findViewById<TextView>(R.id.tvLocation)
    private val tvRating = itemView.findViewById<TextView>(R.id.tvRating)
    private val tvReview = itemView.findViewById<TextView>(R.id.tvReview)

    private lateinit var tutor: Tutor
    private var focusSubject: String? = null
    private val mContext: Context = mView.context

    init {
        mView.setOnClickListener(this)
    }

    fun bindModel(model: Tutor, focusSubject: String?) {
        tutor = model
        this.focusSubject = focusSubject
        // The title and rates shown below come from this subject, not from the tutor directly.
        val tutorSubject = TutorActivity.tutorSubject(tutor, focusSubject)

        // The average is totalScore / ratingCount, e.g. 9 / 2 = 4.5. With no ratings it is set to
        // 0, so the division never runs with a zero count.
        val rating = if (model.ratingCount == 0) {
            0f
        } else {
            model.totalScore.toFloat() / model.ratingCount
        }

        var location = tutor.location.country
        // use state if not empty
        val state = tutor.location.state
        if (!state.isNullOrEmpty()) {
            // For example, state "Bangkok" and country "Thailand" give "Bangkok (Thailand)". A
            // null or empty state leaves just the country.
            location = "$state ($location)"
        }

        // Rounds to one decimal in the default locale, e.g. 4.25 shows as "4.3".
        tvRating.text = String.format("%.1f", rating)
        tvReview.text = tutor.reviewCount.toString()

        // bind data
        tvName.text = model.user!!.name!!
        ImageUtils.instance.setImageWithCache(ivProfile, model.user!!.imageUrl)
        ImageUtils.instance.setImageWithCache(ivNation, tutor.nationality?.imageUrl)

        // bind model
        tvTitle.text = tutorSubject.title
        tvLocation.text = location

        // lowest rate
        val rates = tutorSubject.rates.values.sorted()
        // Formats with the default locale's grouping, e.g. 1500 becomes "1,500" in an English
        // locale.
        val lowestRate = NumberFormat.getInstance().format(rates[0])
        tvRate.text = "฿$lowestRate"
    }

    /**
     * Opens the tutor's detail screen with the id, the whole tutor and the focus subject from the
     * last bind. This throws if the tutor has no id.
     */
    override fun onClick(v: View) {
        val intent = Intent(mContext, TutorActivity::class.java)
        intent.putExtra("tutorId", tutor.id!!)
        intent.putExtra("tutor", tutor)
        intent.putExtra("focusSubject", focusSubject)
        mContext.startActivity(intent)
    }
}
