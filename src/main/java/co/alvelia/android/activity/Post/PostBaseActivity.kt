/*
 * Handles the callbacks of a PostListFragment hosted under the PostListFragment.PAGE_NAME tag,
 * which subclasses must add. It opens post, edit and tutor screens, and it saves reactions and
 * favorites through Contextor. The post and edit screens return the row index, so onActivityResult
 * can remove or replace that row in the list.
 */
package co.alvelia.android.activity.Post

import android.app.Activity
import android.content.Intent
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.fragment.PostListFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Post
import co.alvelia.android.model.Tutor
import co.alvelia.android.view.PostListView

open class PostBaseActivity : BaseActivity(), PostListView.PostListViewListener {
    /**
     * onActivityResult treats results from both request codes the same way.
     */
    companion object {
        val REQUEST_EDIT_POST = 12231
        val REQUEST_VIEW_AND_ACTION_POST = 12232
    }

    /**
     * Looked up by tag on each access, so it is null until a subclass adds the fragment.
     */
    private val postListFragment: PostListFragment?
        get() {
            return supportFragmentManager.findFragmentByTag(PostListFragment.PAGE_NAME) as PostListFragment?
        }

    override fun onPostClicked(post: Post, index: Int) {
        val intent = Intent(this, PostActivity::class.java)
        intent.putExtra("postIndex", index)
        intent.putExtra("postId", post.id)
        intent.putExtra("post", post)
        startActivityForResult(intent, REQUEST_VIEW_AND_ACTION_POST)
    }

    /**
     * Queries the "tutors" collection for a document whose user.uid equals id. It shows a dialog
     * when nothing matches or the query fails, and otherwise opens TutorActivity.
     */
    override fun onProfileClicked(isClub: Boolean, id: String) {
        showLoading()
        firestore.collection("tutors").whereEqualTo("user.uid", id).get()
            .addOnSuccessListener { snapshot ->
                hideLoading()
                if (snapshot.isEmpty) {
                    Contextor.showOKDialog(this, getString(R.string.tutorProfileNotFound))
                } else {
                    // Only the first match is used, and its document id is copied onto the tutor
                    // before it is passed on.
                    val tutor = snapshot.documents[0].toObject(Tutor::class.java)!!
                    tutor.id = snapshot.documents[0].id
                    val intent = Intent(this, TutorActivity::class.java)
                    intent.putExtra("tutorId", tutor.id)
                    intent.putExtra("tutor", tutor)
                    startActivity(intent)
                }
            }
            .addOnFailureListener {
                hideLoading()
                Contextor.showOKDialog(this, it.localizedMessage)
            }
    }

    override fun onEditPostClicked(post: Post, index: Int) {
        val intent = Intent(this, FormPostActivity::class.java)
        intent.putExtra("postIndex", index)
        intent.putExtra("edit", true)
        intent.putExtra("post", post)
        startActivityForResult(intent, REQUEST_EDIT_POST)
    }

    override fun onSavePostReaction(post: Post, reaction: String) {
        Contextor.instance.saveReaction("post", reaction, post.id!!, null)
    }

    override fun onFavoritePost(post: Post, favorite: Boolean) {
        Contextor.instance.saveFavorite("post", post.id!!, favorite)
    }

    override fun onDeletePostClicked(post: Post, index: Int) {
        // Requires the fragment to be attached under PAGE_NAME, otherwise this throws.
        postListFragment!!.deletePost(post, index)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK &&
            (requestCode == REQUEST_VIEW_AND_ACTION_POST || requestCode == REQUEST_EDIT_POST)
        ) {
            // A result that arrives while no list fragment is attached is dropped.
            postListFragment ?: return
            // The index defaults to 0 when missing. A true "wasDeleted" removes that row, and
            // otherwise the returned "post" replaces it.
            val postIndex = data!!.getIntExtra("postIndex", 0)
            if (data.getBooleanExtra("wasDeleted", false)) {
                postListFragment!!.removePostAt(postIndex)
            } else {
                postListFragment!!.updatePostAt(postIndex, data.getParcelableExtra("post")!!)
            }
        }
    }
}
