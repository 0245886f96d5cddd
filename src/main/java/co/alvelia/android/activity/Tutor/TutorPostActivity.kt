/*
 * Shows one tutor's posts by placing a PostListFragment, built from the required tutorUserId
 * intent extra, into the contentContainer view.
 */
package co.alvelia.android.activity.Tutor

import android.os.Bundle
import co.alvelia.android.R
import co.alvelia.android.activity.Post.PostBaseActivity
import co.alvelia.android.fragment.PostListFragment

class TutorPostActivity : PostBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_post)

        val tutorUserId = intent.getStringExtra("tutorUserId")!!
        // After recreation the fragment manager restores the "post" fragment itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            // Add the tutor's post list fragment using a FragmentTransaction.
            val ft = supportFragmentManager.beginTransaction()
            ft.add(R.id.contentContainer, PostListFragment.newInstance(tutorUserId), "post")
            ft.commit()
        }
    }

}
