/*
 * Binds one `Notification` row and opens the related post on tap. `bindModel` shades the row by
 * read state, shows the notification image or the launcher icon, renders the detail as HTML and
 * shows a relative time. It also stores the model, which `onClick` later reads, so a row must be
 * bound before it can be tapped.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Post.PostActivity
import co.alvelia.android.model.Notification
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils
import com.bumptech.glide.Glide
import org.joda.time.DateTime

class NotificationListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context

    private lateinit var ivImage: ImageView
    private lateinit var tvDetail: TextView
    private lateinit var tvTime: TextView
    private lateinit var wrapper: RelativeLayout
    private lateinit var model: Notification

    /**
     * Registered once per holder on the whole row; every later bind reuses this listener.
     */
    init {
        mView.setOnClickListener(this)
    }

    fun bindModel(model: Notification) {
        this.model = model

        wrapper = itemView.findViewById(R.id.wrapper)
        ivImage = itemView.findViewById(R.id.ivImage)
        tvDetail = itemView.findViewById(R.id.tvDetail)
        tvTime = itemView.findViewById(R.id.tvTime)

        // Read notifications get a white background and unread ones a different colour, set on
        // every bind so recycled rows match their model.
        val color = mContext.resources.getColor(if (model.read) R.color.colorWhite else R.color.colorEF)
        wrapper.setBackgroundColor(color)

        // An empty image URL falls back to the app launcher icon, loaded through Glide.
        if (model.imageUrl!!.isNotEmpty()) {
            ImageUtils.instance.setImageWithCache(ivImage, model.imageUrl)
        } else {
            Glide.with(mContext)
                    .load(mContext.resources.getDrawable(R.mipmap.ic_launcher))
                    .into(ivImage)
        }

        // The detail is parsed as HTML, so markup in it shows as styled text.
        tvDetail.text = Html.fromHtml(model.detail)

        // The creation timestamp becomes a `DateTime`, and its string form is what `TimeUtils`
        // turns into relative text.
        val time = DateTime(model.timestampCreate)
        tvTime.text = TimeUtils.relativeTimeDisplay(time.toString())
    }

    override fun onClick(view: View) {
        if (model.type == "post") {
            // Only notifications of type "post" react to a tap; they pass their id as the post id.
            mContext.startActivity(Intent(mContext, PostActivity::class.java).putExtra("postId", model.id))
        }
    }
}
