/*
 * Shows the posts for one hashtag by hosting a PostListFragment built from the "tag" and "tagName"
 * extras, while PostBaseActivity handles its callbacks.
 */
package co.alvelia.android.activity.Post

import android.os.Bundle
import co.alvelia.android.R
import co.alvelia.android.fragment.PostListFragment

class HashtagPostActivity : PostBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hashtag_post)

        // Both extras are required, and a missing one throws during creation.
        val tag = intent.getStringExtra("tag")!!
        val tagName = intent.getStringExtra("tagName")!!

        // Adding only when there is no saved state keeps a restored fragment from being added
        // twice.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.contentContainer, PostListFragment.newInstance(tag, tagName), PostListFragment.PAGE_NAME)
                .commit()
        }
    }
}
