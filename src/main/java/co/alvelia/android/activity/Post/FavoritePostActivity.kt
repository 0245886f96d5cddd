/*
 * Shows one user's favorite posts by hosting a PostListFragment built from the "userId" extra and
 * the flag true, while PostBaseActivity handles its callbacks.
 */
package co.alvelia.android.activity.Post

import android.os.Bundle
import co.alvelia.android.R
import co.alvelia.android.fragment.PostListFragment

class FavoritePostActivity : PostBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_post)

        val userId = intent.getStringExtra("userId")

        // Added only on first creation, because after recreation the fragment manager restores the
        // tagged fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.contentContainer, PostListFragment.newInstance(userId!!, true), PostListFragment.PAGE_NAME)
                .commit()
        }
    }

}
