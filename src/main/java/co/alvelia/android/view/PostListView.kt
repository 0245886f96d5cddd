/*
 * A RecyclerView view holder that renders either a post or a comment (top-level or reply) and
 * turns taps into callbacks on its Context. For the post types that Context must implement
 * PostListViewListener; for COMMENT_LIST it must implement CommentListViewListener. initView must
 * run first, because it binds the child views and sets the type. After that, setPost or setComment
 * fills them and setStats derives the reaction flags and counters. Reaction taps go through
 * toggleButton, which flips the local flag, redraws the icon and writes reaction, favorite and
 * counts back into the bound model, so a later rebind shows the same state. Detail text is turned
 * from HTML into plain text, and taps on hashtags and URLs in it open a hashtag screen or an
 * ACTION_VIEW intent.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.Base.PhotoViewerActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Post.HashtagPostActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Comment
import co.alvelia.android.model.Post
import co.alvelia.android.model.Stats
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils

import com.luseen.autolinklibrary.AutoLinkMode
import com.luseen.autolinklibrary.AutoLinkOnClickListener
import com.luseen.autolinklibrary.AutoLinkTextView

import java.util.HashMap
import java.util.Locale

import org.joda.time.DateTime

/**
 * The item root is registered as a click target in init. Its taps reach onClick with the root's
 * id, which matches no named case and so falls to the else branch of handlePostClick.
 */
class PostListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {

    /**
     * POST uses 24dp icons and the like/favorite wrapper layouts. POST_LIST and COMMENT_LIST use
     * 18dp icons and bind the comment, reply and divider views.
     */
    enum class ContentType {
        POST, POST_LIST, COMMENT_LIST
    }
    /**
     * Reading this before initView throws UninitializedPropertyAccessException, since it is
     * lateinit.
     */
    private lateinit var type: ContentType

    /**
     * Only one of post and comment is assigned for a holder. Every read of comment is guarded by
     * type == COMMENT_LIST, and post is read otherwise.
     */
    private lateinit var post: Post
    private lateinit var comment: Comment
    private lateinit var tvName: TextView
    private lateinit var tvTime: TextView
    private lateinit var ivProfile: ImageView
    private lateinit var ivWrapper: ConstraintLayout
    private lateinit var ivPost: ImageView
    private lateinit var tvDetail: AutoLinkTextView
    private lateinit var ibOption: ImageButton
    private lateinit var tvComment: TextView
    private lateinit var tvLike: TextView
    private lateinit var tvDislike: TextView
    private lateinit var tvFavorite: TextView
    private lateinit var ibComment: ImageButton
    private lateinit var ibReply: ImageButton
    private lateinit var ibLike: ImageButton
    private lateinit var ibDislike: ImageButton
    private lateinit var ibFavorite: ImageButton
    /**
     * Nullable because these are looked up only in POST mode. The safe-call in initView skips
     * registering them for the list types.
     */
    private var wrapperLike: LinearLayout? = null
    private var wrapperFavorite: LinearLayout? = null
    private lateinit var btnSeeMoreReply: AppCompatButton
    private lateinit var commentWrapper: LinearLayout
    private lateinit var divider: View
    /**
     * These flags track the current user's reaction. setStats resets them from the model on every
     * bind, and toggleButton flips them on taps.
     */
    private var like: Boolean = false
    private var dislike: Boolean = false
    private var favorite: Boolean = false
    /**
     * Position given to setPost and passed back to onPostClicked, onEditPostClicked and
     * onDeletePostClicked.
     */
    var index: Int = 0
    /**
     * Counters are seeded from Stats and adjusted by one per toggle. For example, likeCount 3
     * followed by a like gives 4.
     */
    private var likeCount: Int = 0
    private var dislikeCount: Int = 0
    private var favoriteCount: Int = 0

    /**
     * Also used as the listener: the click handlers cast it to the listener interface for the
     * current type.
     */
    private val mContext: Context = mView.context

    init {
        mView.setOnClickListener(this)
    }

    fun initView(type: ContentType) {
        this.type = type

        tvName = mView.findViewById(R.id.tvName)
        tvTime = mView.findViewById(R.id.tvTime)
        ivProfile = mView.findViewById(R.id.ivProfile)
        ivWrapper = mView.findViewById(R.id.ivWrapper)
        ivPost = mView.findViewById(R.id.ivPost)
        tvDetail = mView.findViewById(R.id.tvDetail)
        ibOption = mView.findViewById(R.id.ibOption)
        tvLike = mView.findViewById(R.id.tvLike)
        tvDislike = mView.findViewById(R.id.tvDislike)
        tvFavorite = mView.findViewById(R.id.tvFavorite)

        ibLike = mView.findViewById(R.id.ibLike)
        ibDislike = mView.findViewById(R.id.ibDislike)
        ibFavorite = mView.findViewById(R.id.ibFavorite)
        // tvComment, ibComment, ibReply, btnSeeMoreReply, commentWrapper and divider exist only
        // for the list types. Code that touches them is guarded by type checks or runs only from
        // setComment.
        if (type != ContentType.POST) {
            tvComment = mView.findViewById(R.id.tvComment)
            ibComment = mView.findViewById(R.id.ibComment)
            ibReply = mView.findViewById(R.id.ibReply)
            btnSeeMoreReply = mView.findViewById(R.id.btnSeeMoreReply)
            commentWrapper = mView.findViewById(R.id.commentWrapper)
            divider = mView.findViewById(R.id.divider)
        } else {
            wrapperLike = mView.findViewById(R.id.wrapperLike)
            wrapperFavorite = mView.findViewById(R.id.wrapperFavorite)
        }

        // dislike is hidden
        tvDislike.visibility = View.GONE
        ibDislike.visibility = View.GONE

        // In comment rows, like and favorite are tapped on the buttons themselves. Post rows route
        // these taps through wrapperLike/wrapperFavorite instead.
        if (type == ContentType.COMMENT_LIST) {
            tvDetail.addAutoLinkMode(AutoLinkMode.MODE_URL)

            ibReply.setOnClickListener(this)
            btnSeeMoreReply.setOnClickListener(this)
            ibLike.setOnClickListener(this)
            ibFavorite.setOnClickListener(this)
        }

        // Matches '#' followed by letters, combining marks, digits or underscores, optionally
        // preceded by start of text or whitespace. A match can therefore carry a leading space,
        // e.g. " #Café_1", which the click handler trims off.
        tvDetail.setCustomRegex("(?:^|\\s|\$)#[\\p{L}\\p{M}0-9_]*")
        tvDetail.addAutoLinkMode(AutoLinkMode.MODE_CUSTOM, AutoLinkMode.MODE_URL)
        // Hashtags and URLs share the primary color.
        val color = ContextCompat.getColor(mContext, R.color.colorPrimary)
        tvDetail.setCustomModeColor(color)
        tvDetail.setUrlModeColor(color)

        tvName.setOnClickListener(this)
        ivProfile.setOnClickListener(this)
        ivPost.setOnClickListener(this)
        wrapperLike?.setOnClickListener(this)
        ibDislike.setOnClickListener(this)
        wrapperFavorite?.setOnClickListener(this)
        ibOption.setOnClickListener(this)
        tvDetail.setOnClickListener(this)
    }

    /**
     * Binds a post for POST or POST_LIST, storing post and index so the click handlers can read
     * them later.
     */
    fun setPost(post: Post, index: Int) {
        this.post = post
        this.index = index

        // Post lists have no reply action. ibReply is bound only outside POST, so this is guarded
        // to POST_LIST.
        if (type == ContentType.POST_LIST) {
            ibReply.visibility = View.GONE
        }

        // A pinned post shows a yellow bookmark in place of the grey arrow. handlePostClick
        // ignores ibOption taps on pinned posts, so the icon only marks the post.
        val drawable = ContextCompat.getDrawable(mContext,
                if (post.pin) R.drawable.outline_bookmark_black_24 else R.drawable.round_keyboard_arrow_down_black_24)
        ibOption.setImageDrawable(drawable)
        val colorStateList = ContextCompat.getColorStateList(mContext, if (post.pin) R.color.colorYellow else R.color.colorDDD)
        ImageViewCompat.setImageTintList(ibOption, colorStateList)

        // Only the first image is displayed, and tapping ivPost opens images[0] as well. An empty
        // list gives null, which hides the image area.
        val sharedImageUrl =  if (post.images!!.size > 0) post.images!![0].url else null
        // images, user, name, imageUrl, detail and stats must all be non-null. Each `!!` throws
        // NullPointerException otherwise.
        setData(post.user!!.name!!, post.user!!.imageUrl!!, post.detail!!, post.timestampCreate, sharedImageUrl)
        setStats(post.stats!!)
    }

    /**
     * Binds a comment or reply. topicOwner picks the highlight background for comments written by
     * the topic's owner.
     */
    fun setComment(comment: Comment, topicOwner: Boolean) {
        this.comment = comment

        ibFavorite.visibility = View.GONE
        tvFavorite.visibility = View.GONE

        val contentColor = if (topicOwner) R.color.colorContentOwner else R.color.colorWhite
        commentWrapper.setBackgroundColor(mContext.resources.getColor(contentColor))

        setCommentOrReply()

        // An empty image URL becomes null so setData hides the image area. comment.image itself
        // must still be non-null.
        val imageUrl = if (comment.image!!.url!!.isNotEmpty()) comment.image!!.url else null
        setData(comment.user!!.name!!, comment.user!!.imageUrl!!, comment.detail!!, comment.timestampCreate, imageUrl)
        setStats(comment.stats!!)
    }

    /**
     * Replies are indented by dpToPx(24), and their divider is hidden, so only top-level comments
     * get a separator line.
     */
    private fun setCommentOrReply() {
        val paddingStart = if (comment.reply) Contextor.getInstance().dpToPx(24) else 0
        commentWrapper.setPadding(paddingStart, 0,0,0)

        tvComment.visibility = View.GONE
        ibComment.visibility = View.GONE
        ibReply.visibility = View.VISIBLE
        divider.visibility = if (comment.reply) View.GONE else View.VISIBLE
        // showSeeMoreReply decides whether the expand button appears. A tap hides it again in
        // handleCommentClick.
        btnSeeMoreReply.visibility = if (comment.showSeeMoreReply) View.VISIBLE else View.GONE
    }

    /**
     * Shared by setPost and setComment. It fills name, avatar, relative time, detail text and the
     * optional image.
     */
    private fun setData(username: String, userImageUrl: String, detail: String, time: Long?, imageUrl: String?) {
        tvName.text = username
        ImageUtils.getInstance().setImageWithCache(ivProfile, userImageUrl)

        // The Joda timestamp is formatted with TimeUtils.DATE_FORMAT and then reparsed by
        // relativeTimeDisplay. A null time makes Joda use the current instant.
        val timestamp = DateTime(time).toString(TimeUtils.DATE_FORMAT)
        val displayTime = TimeUtils.relativeTimeDisplay(timestamp)
        tvTime.text = displayTime

        // The listener is reassigned on every bind. It depends only on mContext and the matched
        // text.
        tvDetail.setAutoLinkText(stripHtml(detail))
        tvDetail.setAutoLinkOnClickListener(object : AutoLinkOnClickListener {
            override fun onAutoLinkTextClick(autoLinkMode: AutoLinkMode?, matchedText: String) {
                // Newlines and surrounding whitespace are stripped because the hashtag pattern can
                // include a leading space. For example, " #News\n" becomes "#News", giving tag
                // "news" and tagName "News".
                var s = matchedText
                s = s.replace("\n", "")
                s = s.trim()
                if (autoLinkMode == AutoLinkMode.MODE_CUSTOM) { // click #
                    val tagName = s.substring(1)
                    val intent = Intent(mContext, HashtagPostActivity::class.java)
                    intent.putExtra("tag", tagName.lowercase(Locale.getDefault()))
                    intent.putExtra("tagName", tagName)
                    mContext.startActivity(intent)
                } else if (autoLinkMode == AutoLinkMode.MODE_URL) { // click link
                    val url = s.let { if (!it.startsWith("http://", true) && !it.startsWith("https://", true)) "https://$it" else it }
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    mContext.startActivity(intent)
                }
            }
        })

        // Visibility is set in both branches because holders are recycled. A previous bind may
        // have left the wrapper hidden or shown.
        if (imageUrl != null) {
            ivWrapper.visibility = View.VISIBLE
            ImageUtils.getInstance().setImageWithCache(ivPost, imageUrl)
        } else {
            ivWrapper.visibility = View.GONE
        }
    }

    /**
     * Counts of zero display as empty text rather than "0".
     */
    private fun setStats(stats: Stats) {
        likeCount = stats.like
        dislikeCount = stats.dislike
        favoriteCount = stats.favorite
        tvLike.text = if (likeCount > 0) likeCount.toString() else ""
        tvDislike.text = if (dislikeCount > 0) dislikeCount.toString() else ""
        tvFavorite.text = if (favoriteCount > 0) favoriteCount.toString() else ""

        // Only POST_LIST shows a comment count. The POST layout does not bind tvComment.
        if (type == ContentType.POST_LIST) {
            tvComment.text = if (stats.comment > 0) stats.comment.toString() else ""
        }

        // All three flags are cleared and redrawn before the model state is applied. This keeps a
        // recycled holder from keeping the previous item's highlighted icons.
        like = false
        dislike = false
        favorite = false
        setLikeState()
        setDislikeState()
        setFavoriteState()

        val reaction = if (type == ContentType.COMMENT_LIST) comment.reaction else post.reaction
        if (reaction != null && reaction.isNotEmpty()) {
            // Any non-empty reaction other than "like" is drawn as a dislike.
            when (reaction) {
                "like" -> {
                    like = true
                    setLikeState()
                }
                else -> {
                    dislike = true
                    setDislikeState()
                }
            }
        }

        // This local shadows the field, so the field is written through this.favorite.
        val favorite = if (type == ContentType.COMMENT_LIST) comment.favorite else post.favorite
        if (favorite) {
            this.favorite = true
            setFavoriteState()
        }
    }

    /**
     * COMMENT_LIST taps go to handleCommentClick; POST and POST_LIST taps go to handlePostClick.
     */
    override fun onClick(v: View) {
        if (type == ContentType.COMMENT_LIST) {
            handleCommentClick(v)
        } else {
            handlePostClick(v)
        }
    }

    private fun handlePostClick(v: View) {
        // Throws ClassCastException if the Context does not implement PostListViewListener.
        val listener = mContext as PostListViewListener

        when (v.id) {
            R.id.tvName, R.id.ivProfile -> {
                listener.onProfileClicked(false, post.user!!.uid!!)
            }
            R.id.ivPost -> {
                val imageUrl = post.images!![0].url!!
                showPhoto(imageUrl)
            }
            // Like and dislike exclude each other. With dislike on, likeCount 2 and dislikeCount
            // 1, a tap turns dislike off (dislikeCount 0), then like on (likeCount 3), and sends
            // only "like".
            R.id.wrapperLike -> {
                if (dislike) toggleButton("dislike")

                toggleButton("like")

                val reaction = if (like) "like" else "unlike"
                listener.onSavePostReaction(post, reaction)
            }
            R.id.ibDislike -> {
                if (like) toggleButton("like")

                toggleButton("dislike")

                val reaction = if (dislike) "dislike" else "undislike"
                listener.onSavePostReaction(post, reaction)
            }
            // The listener receives the favorite state as it is after the toggle.
            R.id.wrapperFavorite -> {
                toggleButton("favorite")

                listener.onFavoritePost(post, favorite)
            }
            R.id.ibOption -> {
                // Pinned posts offer no menu.
                if (post.pin) return
                val uid = post.user!!.uid!!
                // Ownership is decided by comparing the author uid with MainActivity.uid. Owners
                // get Edit/Delete; everyone else gets Report.
                if (uid == MainActivity.uid) {
                    showMyPostOption(post, listener)
                } else {
                    showPeoplePostOption(post)
                }
            }
            else -> {
                if (type == ContentType.POST_LIST) {
                    listener.onPostClicked(post, index)
                }
            }
        }
    }

    /**
     * There is no else branch, so taps on the root or on tvDetail's plain text do nothing for
     * comments.
     */
    private fun handleCommentClick(v: View) {
        val listener = mContext as CommentListViewListener
        when (v.id) {
            R.id.tvName, R.id.ivProfile -> {
                listener.onProfileClicked(false, comment.user!!.uid!!)
            }
            R.id.ivPost -> {
                val imageUrl = comment.image!!.url!!
                showPhoto(imageUrl)
            }
            R.id.ibLike -> {
                if (dislike) toggleButton("dislike")

                toggleButton("like")

                val reaction = if (like) "like" else "unlike"
                listener.onSaveCommentReaction(comment, reaction)
            }
            R.id.ibDislike -> {
                if (like) toggleButton("like")

                toggleButton("dislike")

                val reaction = if (dislike) "dislike" else "undislike"
                listener.onSaveCommentReaction(comment, reaction)
            }
            R.id.ibFavorite -> {
                toggleButton("favorite")
                listener.onFavoriteComment(comment, favorite)
            }
            R.id.ibReply -> listener.onReplyCommentClicked(comment)
            R.id.ibOption -> {
                val uid = comment.user!!.uid!!
                if (uid == MainActivity.uid) {
                    showMyCommentOption(comment, listener)
                } else {
                    showPeopleCommentOption(comment)
                }
            }
            // Hidden before the callback. A later bind restores it from comment.showSeeMoreReply.
            R.id.btnSeeMoreReply -> {
                btnSeeMoreReply.visibility = View.GONE

                listener.onSeeMoreReplyClicked(comment)
            }
        }
    }

    /**
     * Opens PhotoViewerActivity with the URL in the "url" extra.
     */
    fun showPhoto(imageUrl: String) {
        val intent = Intent(mContext, PhotoViewerActivity::class.java)
        intent.putExtra("url", imageUrl)
        mContext.startActivity(intent)
    }

    /**
     * Flips one flag, redraws its icon, adjusts and shows its counter, and records the reaction or
     * favorite on the model. An empty reaction string means none, which matches how setStats reads
     * it.
     */
    private fun toggleButton(type: String) {
        when (type) {
            "like" -> {
                like = !like
                setLikeState()
                likeCount = if (like) likeCount + 1 else likeCount - 1
                tvLike.text = if (likeCount > 0) likeCount.toString() else ""
                if (this.type == ContentType.COMMENT_LIST)
                    comment.reaction = if (like) "like" else ""
                else
                    post.reaction = if (like) "like" else ""
            }
            "dislike" -> {
                dislike = !dislike
                setDislikeState()
                dislikeCount = if (dislike) dislikeCount + 1 else dislikeCount - 1
                tvDislike.text = if (dislikeCount > 0) dislikeCount.toString() else ""
                if (this.type == ContentType.COMMENT_LIST)
                    comment.reaction = if (dislike) "dislike" else ""
                else
                    post.reaction = if (dislike) "dislike" else ""
            }
            "favorite" -> {
                favorite = !favorite
                setFavoriteState()
                favoriteCount = if (favorite) favoriteCount + 1 else favoriteCount - 1
                tvFavorite.text = if (favoriteCount > 0) favoriteCount.toString() else ""
                if (this.type == ContentType.COMMENT_LIST)
                    comment.favorite = favorite
                else
                    post.favorite = favorite
            }
        }

        // All three counts are copied into the model's stats, which must be non-null. This lets a
        // rebind through setStats reproduce the toggled numbers without a reload.
        val stats = (if (this.type == ContentType.COMMENT_LIST) comment.stats else post.stats)!!
        stats.like = likeCount
        stats.dislike = dislikeCount
        stats.favorite = favoriteCount
        if (this.type == ContentType.COMMENT_LIST)
            comment.stats = stats
        else
            post.stats = stats
    }

    /**
     * The filled icon is used when liked and the outline icon otherwise. POST uses the 24dp set
     * and list rows the 18dp set.
     */
    private fun setLikeState() {
        val drawableId = if (type == ContentType.POST)
            if (like) R.drawable.baseline_thumb_up_black_24 else R.drawable.outline_thumb_up_black_24
        else
            if (like) R.drawable.baseline_thumb_up_black_18 else R.drawable.outline_thumb_up_black_18
        val drawable = ContextCompat.getDrawable(mContext, drawableId)
        ibLike.setImageDrawable(drawable)

        // Active state is tinted with the dark primary color; inactive uses the neutral colorA9.
        // The dislike and favorite states follow the same pattern with their own colors.
        val colorId = if (like) R.color.colorPrimaryDark else R.color.colorA9
        val colorStateList = ContextCompat.getColorStateList(mContext, colorId)
        ImageViewCompat.setImageTintList(ibLike, colorStateList)
    }

    private fun setDislikeState() {
        val drawableId = if (type == ContentType.POST)
            if (dislike) R.drawable.baseline_thumb_down_black_24 else R.drawable.outline_thumb_down_black_24
        else
            if (dislike) R.drawable.baseline_thumb_down_black_18 else R.drawable.outline_thumb_down_black_18
        val drawable = ContextCompat.getDrawable(mContext, drawableId)
        ibDislike.setImageDrawable(drawable)

        val colorId = if (dislike) R.color.colorDeepOrange else R.color.colorA9
        val colorStateList = ContextCompat.getColorStateList(mContext, colorId)
        ImageViewCompat.setImageTintList(ibDislike, colorStateList)
    }

    private fun setFavoriteState() {
        val drawableId = if (type == ContentType.POST)
            if (favorite) R.drawable.baseline_favorite_black_24 else R.drawable.outline_favorite_border_black_24
        else
            if (favorite) R.drawable.baseline_favorite_black_18 else R.drawable.outline_favorite_border_black_18
        val drawable = ContextCompat.getDrawable(mContext, drawableId)
        ibFavorite.setImageDrawable(drawable)

        val colorId = if (favorite) R.color.colorTeal else R.color.colorA9
        val colorStateList = ContextCompat.getColorStateList(mContext, colorId)
        ImageViewCompat.setImageTintList(ibFavorite, colorStateList)
    }

    /**
     * Item 0 edits at once. Item 1 asks for confirmation before onDeletePostClicked runs, with the
     * holder's current index.
     */
    private fun showMyPostOption(post: Post, listener: PostListViewListener) {
        val items = arrayOf<CharSequence>("Edit", "Delete")
        val builder = AlertDialog.Builder(mContext)
        builder.setItems(items) { _, which ->
            if (which == 0) {
                listener.onEditPostClicked(post, index)
            } else if (which == 1) {
                Contextor.showOKCancelDialog(mContext,
                        "Are you sure you want to delete?",
                        { dialogInterface, _ ->
                            listener.onDeletePostClicked(post, index)
                        })
            }
        }
        builder.create().show()
    }

    /**
     * The single Report item opens MainActivity.dialogMessage with a map holding imageUrl, name
     * and uid keys, plus the prompt.
     */
    private fun showPeoplePostOption(post: Post) {
        val items: Array<CharSequence> = arrayOf("Report")

        val builder = AlertDialog.Builder(mContext)
        builder.setItems(items) { _, _ ->
            val map = HashMap<String, String>()
            map["imageUrl"] = ""
            map["name"] = ""
            map["uid"] = ""
            MainActivity.dialogMessage(mContext, map, "Report this Post?")
        }.create().show()
    }

    /**
     * Same Edit/Delete flow as for posts, without an index. Delete runs only after the OK/Cancel
     * dialog confirms.
     */
    private fun showMyCommentOption(comment: Comment, listener: CommentListViewListener) {
        val items = arrayOf<CharSequence>("Edit", "Delete")
        val builder = AlertDialog.Builder(mContext)
        builder.setItems(items) { _, which ->
            if (which == 0) {
                listener.onEditCommentClicked(comment)
            } else if (which == 1) {
                Contextor.showOKCancelDialog(mContext,
                        "Are you sure you want to delete?",
                        { dialogInterface, _ ->
                            listener.onDeleteCommentClicked(comment)
                        })
            }
        }
        builder.create().show()
    }

    /**
     * The single Report item opens MainActivity.dialogMessage with the comment prompt.
     */
    private fun showPeopleCommentOption(comment: Comment) {
        val items: Array<CharSequence> = arrayOf("Report")
        val builder = AlertDialog.Builder(mContext)
        builder.setItems(items) { _, _ ->
            val map = HashMap<String, String>()
            map["imageUrl"] = ""
            map["name"] = ""
            map["uid"] = ""
            MainActivity.dialogMessage(mContext, map, "Report this Comment?")
        }.create().show()
    }

    /**
     * Implemented by the Context of a post row. The holder calls it after updating its own UI
     * state.
     */
    interface PostListViewListener {
        fun onPostClicked(post: Post, index: Int)
        /**
         * This holder passes false for isClub in both handlers.
         */
        fun onProfileClicked(isClub: Boolean, id: String)
        fun onEditPostClicked(post: Post, index: Int)
        fun onDeletePostClicked(post: Post, index: Int)
        fun onSavePostReaction(post: Post, reaction: String)
        fun onFavoritePost(post: Post, favorite: Boolean)
    }

    /**
     * Implemented by the Context of a comment row. Reaction and favorite callbacks fire after the
     * model is updated.
     */
    interface CommentListViewListener {
        fun onReplyCommentClicked(comment: Comment)
        fun onProfileClicked(isClub: Boolean, id: String)
        fun onEditCommentClicked(comment: Comment)
        fun onDeleteCommentClicked(comment: Comment)
        fun onSaveCommentReaction(comment: Comment, reaction: String)
        fun onSeeMoreReplyClicked(comment: Comment)
        fun onFavoriteComment(comment: Comment, favorite: Boolean)
    }

    companion object {
        /**
         * Newlines become <br> before parsing, because Html.fromHtml treats raw newlines as
         * ordinary whitespace.
         */
        fun stripHtml(text: String): String {
            var text = text
            text = text.replace("\n".toRegex(), "<br>")
            // This must run before the plain "</div><div>" rule. Otherwise "a</div><div><br
            // /></div><div>b" would become "a<br><br /><br>b", with three breaks instead of the
            // two produced here.
            text = text.replace("</div><div><br /></div><div>".toRegex(), "<br><br>")
            text = text.replace("</div><div>".toRegex(), "<br>")
            val spanned: Spanned
            // FROM_HTML_MODE_LEGACY on API 24+; the single-argument overload on older releases.
            spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(text)
            }
            var newText = spanned.toString()
            // Non-breaking spaces and U+FFFC object-replacement characters, which fromHtml inserts
            // for images, become plain spaces before the final trim.
            newText = newText.replace('\u00A0', ' ')
            newText = newText.replace('\uFFFC', ' ')
            return newText.trim()
        }
    }
}
