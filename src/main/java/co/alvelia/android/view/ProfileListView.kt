/*
 * Binds the profile header for one `User` and handles its three tappable views. `bindModel` stores
 * the profile, fills image, name and description, and shows either the message button or the edit
 * area. It compares the profile uid with `MainActivity.uid` to decide which. All three click
 * targets share `onClick`, which switches on the tapped view's id and uses the stored profile.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Post.FavoritePostActivity
import co.alvelia.android.activity.Profile.EditProfileActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.User
import co.alvelia.android.util.ImageUtils
import com.google.android.material.button.MaterialButton
import java.util.HashMap

class ProfileListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context

    private lateinit var profile: User

    fun bindModel(profile: User) {
        this.profile = profile

        val ivProfile = mView.findViewById<ImageView>(R.id.ivProfile)
        val tvName = mView.findViewById<TextView>(R.id.tvName)
        val tvDescription = mView.findViewById<TextView>(R.id.tvDescription)
        val btnMessage = mView.findViewById<MaterialButton>(R.id.btnMessage)
        val ivEdit = mView.findViewById<ImageView>(R.id.ivEdit)
        val wrapperEdit = mView.findViewById<RelativeLayout>(R.id.wrapperEdit)
        val layoutFavoritePost = mView.findViewById<LinearLayout>(R.id.layoutFavoritePost)

        ImageUtils.instance.setImageWithCache(ivProfile, profile.imageUrl)

        // name and description must be non-null, and an empty description clears the text view.
        tvName.text = profile.name!!

        if (profile.description!!.isNotEmpty()) {
            tvDescription.text = profile.description
        } else {
            tvDescription.text = ""
        }

        // Own profile: hide messaging and show editing; any other profile gets the reverse. Both
        // views are set in each case so a reused holder shows the right pair.
        if (profile.uid == MainActivity.uid) {
            btnMessage.visibility = View.GONE
            wrapperEdit.visibility = View.VISIBLE
        } else {
            btnMessage.visibility = View.VISIBLE
            wrapperEdit.visibility = View.GONE
        }

        // The edit icon keeps its listener even when its wrapper is hidden; it only receives taps
        // while the wrapper is visible.
        btnMessage.setOnClickListener(this)
        ivEdit.setOnClickListener(this)
        layoutFavoritePost.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnMessage -> {
                // Only coach users may message; others get a toast and nothing else happens.
                if (!MainActivity.isCoach) {
                    Contextor.instance.showToast(mContext.getString(R.string.uploadVideoFirst))
                    return
                }

                // The message dialog gets the target's image URL, name and uid under these three
                // keys.
                val msg = HashMap<String, String>()
                msg["imageUrl"] = profile.imageUrl!!
                msg["name"] = profile.name!!
                msg["uid"] = profile.uid!!
                MainActivity.dialogMessage(mContext, msg)
            }
            R.id.layoutFavoritePost -> {
                val intent = Intent(mContext, FavoritePostActivity::class.java)
                // Opens the favourite posts of the shown profile's uid, which need not be the
                // signed-in user.
                intent.putExtra("userId", profile.uid)
                mContext.startActivity(intent)
            }
            // Opens profile editing with no extras; this icon is only reachable on the user's own
            // profile.
            R.id.ivEdit -> mContext.startActivity(Intent(mContext, EditProfileActivity::class.java))
        }
    }
}
